/*
 * Runs the game board screen: it draws a 10 by 10 board with chips, a last-move highlight and
 * sequence lines, shows the player's hand, and turns taps or card drops into moves. Data comes in
 * through content-provider loaders that run in a chain (game record, then chips, then sequence
 * lines, then a background repaint), plus a hand loader, a list of other games waiting on the user
 * and, for games against the computer, a saved game blob. Moves, passes, draws, dead-card swaps
 * and refreshes go out as intents to the post service, with replies arriving in onReceiveResult,
 * or go to the local ComputerGame object. Local broadcasts about game updates and chats restart
 * the loaders or blink the chat icon. A handler timer polls for updates every 15 seconds while the
 * network is up.
 */
package com.belrera.android;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrera.common.ActivePlayer;
import com.belrera.common.BlobHelper;
import com.belrera.common.GameStatus;
import com.belrera.common.GameSummary;
import com.belrera.common.Hand;
import com.belrera.common.SequenceCard;
import com.belrera.common.SequenceMove;

import java.util.ArrayList;

/**
 * Main game screen for app.
 * 
 */
public class GameBoardActivity extends SequenceBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    // SQLite Content Provider
    //
    public static final int GAME_LOADER_ID = 0;
    /**
     * Loader IDs are the keys that onCreateLoader and onLoadFinished switch on. Because
     * restartLoader replaces any existing loader with the same ID, each kind of read has at most
     * one live loader at a time.
     */
    public static final int HAND_LOADER_ID = 1;
    public static final int CHIP_LOADER_ID = 2;
    public static final int LINES_LOADER_ID = 3;
    public static final int COMPUTER_GAME_LOADER_ID = 4;
    public static final int GAMELIST_LOADER_ID = 5;
    /**
     * These are the columns of the game record read by the GAME loader. The game_status text goes
     * through GameStatus.valueOf, so it must be a GameStatus constant name; any other text throws
     * and sends the load into its retry path.
     */
    public static final String[] STATUS_PROJECTION = new String[] { 
    		"_id", 
    		"owner_email", 
    		"game_date", 
    		"with_name",
    		"players", 
    		"game_status", 
    		"next_to_play",
    		"myteam",
    		"lastmovex", 
    		"lastmovey", 
    		"neededblue",
    		"neededgreen", 
    		"neededred", 
    		"drawmanual",
    		"deadcard", 
    		"chat"
    };
    /**
     * Hand rows come back sorted by position. Position picks the slot in handCards directly, so it
     * has to lie below thisGameMaxHandSize.
     */
    public static final String[] HAND_PROJECTION = new String[] { 
		"position",
    	"value", 
    	"suit", 
    	"instance"
    };
    /**
     * There is one row per board row. The c0 to c9 columns hold the chip code for each column and
     * s0 to s9 hold the matching sequence markers. They are copied into chips[col][row] and
     * sequences[col][row].
     */
    protected static final String[] CHIPS_PROJECTION = new String[] { 
    	"row",
    	"c0", 
    	"c1", 
    	"c2", 
    	"c3", 
    	"c4", 
    	"c5", 
    	"c6", 
    	"c7",
    	"c8",
    	"c9",
    	"s0",
    	"s1",
    	"s2",
    	"s3",
    	"s4",
    	"s5",
    	"s6",
    	"s7",
    	"s8",
    	"s9"
    };
    /**
     * Each row is one drawn sequence line, given by its start and end cells. The painter joins the
     * centres of those two cells.
     */
    protected static final String[] LINES_PROJECTION = new String[] { 
        	"start_col", 
        	"start_row", 
        	"end_col",
        	"end_row"
    };
    /**
     * The saved computer game is a single serialized blob. Its loader asks only for the row with
     * _id 1.
     */
    public static final String[] COMPUTER_GAME_PROJECTION = new String[] { 
		"_id",
    	"game_blob"
    };
    /**
     * These columns are just enough to switch to another game with the Next menu item.
     */
    public static final String[] GAMELIST_PROJECTION = new String[] { 
		"_id",
        "with_name",
        "game_status",
        "with_id"
    };

    // Load retry and screen size limits
    //
    protected static final int GAME_RELOAD_ATTEMPTS = 5;
    /**
     * This is the pause between retries, in milliseconds. The attempt counters are incremented in
     * onCreateLoader and compared with <= GAME_RELOAD_ATTEMPTS, so a read that keeps failing is
     * tried six times in all (counter 1 to 6) before the retry dialog appears.
     */
    protected static final int GAME_RELOAD_DELAY = 1000;
    /**
     * These are screen thresholds in pixels, compared with the display size from measureDisplay.
     * Both width and height must reach a pair for it to count. For example, 720 by 1280 passes the
     * small pair but not the large width of 800, so it gets the medium images.
     */
    protected static final int LARGE_SCREEN_HEIGHT = 1000;
    protected static final int LARGE_SCREEN_WIDTH = 800;
    protected static final int SMALL_SCREEN_HEIGHT = 600;
    protected static final int SMALL_SCREEN_WIDTH = 600;
    /**
     * This matches the seven hand ImageViews wired up in setCardImageViews.
     */
    protected static final int MAX_HAND_SIZE = 7;
    protected static final String LEARNING_MODE_KEY = "learningModePreference";
    /**
     * Stores the easy-view choice. onLoginCreate reads it with true as the default when it is
     * absent.
     */
    protected static final String VIEW_KEY = "PREFS_VIEW_KEY";
    private static final String TAG = "GameBoardActivity";
    
    // Game board parameters
    // 
    protected float boardLeft, boardRight, boardTop, boardBottom;
    /**
     * cardHeight and cardWidth are the size of one board cell in board-bitmap pixels, set by
     * setSizes and used for drawing. cardOffsetH and cardOffsetW are the same cell size in view
     * coordinates, set by measureBoard for hit testing.
     */
    protected int cardHeight, cardWidth;
    protected float cardOffsetH, cardOffsetW;
    /**
     * chipOffsetW and chipOffsetH centre a chip bitmap inside a cell; setSizes derives them from
     * the cell and chip sizes.
     */
    protected int chipSize, chipOffsetH, chipOffsetW;

    // Secondary menu parameters
    //
    protected MenuItem mRefreshMenuItem, mViewMenuItem;
    protected Menu menu;
    /**
     * Holds the most recent blink task. Later tasks in the chain are created by MenuBlinker itself
     * and stop through keepBlinking, not through this reference.
     */
    protected MenuBlinker menuBlinker;
    protected boolean easyViewEnabled = false;

    // Game and hand parameters
    // 
    protected GameStatus currentStatus;
    protected LoaderManager loaderManager;
    /**
     * thisPlayer and computerGame are set only for local games, when the saved blob loads in
     * onLoadFinished.
     */
    protected ActivePlayer thisPlayer;
    protected ComputerGame computerGame;
    protected Hand newHand;
    protected String teamTitleText;
    
    /**
     * Indexed [column][row]. A value of 0 means no chip; any other value is a team constant.
     * placeChip and removeChip change it before the server replies, so the repaint shows the move
     * at once.
     */
    protected int[][] chips = new int[10][10];
    /**
     * Same layout as chips, filled from the s columns. It is passed to MoveMaker.checkMatch along
     * with chips.
     */
    protected int[][] sequences = new int[10][10];
    protected int nextToPlay, myTeam, thisGameMaxHandSize, handSize;
    public int gameId = 0;
    /**
     * Holds the column and row of the last play, which paintExistingChips highlights. placeChip
     * and removeChip replace it with a new array that lastPlayAt shares.
     */
    protected int[] lastMove = new int[2];
    protected int[] lastPlayAt;
    protected String gameStatusString;
    /**
     * Indexed by team constant, so slot 0 is never read by the winner scan. When a finished game
     * is painted, a zero in a team's slot marks that team as the winner.
     */
    protected int[] sequencesNeeded = new int[4];
    protected ArrayList<int[]> sequenceLines = new ArrayList<int[]>();
    protected boolean drawManual = false;
    protected boolean deadCardEnabled = false;
    protected String myTeamName = "";
    protected String gameWith = "";
    protected int gameWithId = -1;
    protected boolean chatEnabled = false;
    /**
     * isMyMove is set by ChipsPainter from nextToPlay. The polling timer skips game updates while
     * it is true.
     */
    protected boolean isMyMove = false;
    /**
     * enabled gates all board input: the touch and drop handlers ignore the board while it is
     * false. Only setBoardEnabled and ChipsPainter change it.
     */
    protected boolean enabled = false;
    /**
     * The card picked from the hand and its slot, or null and -1 when nothing is picked. It is
     * cleared on each loadGame, after each move and after a dead-card swap.
     */
    protected SequenceCard playerCard = null;
    protected int playerCardPosition = -1;
    protected Boolean remover = false;
    /**
     * chipPlaced goes into the SequenceMove to tell the receiver whether the move placed a chip or
     * removed one.
     */
    protected Boolean chipPlaced = false;
    protected Boolean chipRemoved = false;
    /**
     * Set by game update broadcasts. The next repaint plays the sequence sound once and clears it.
     */
    protected boolean isNewSequence = false;
    protected boolean soundsOn = true;
    /**
     * Set by the update receiver when a live game turns finished. ChipsPainter uses it to show the
     * play-again dialog once.
     */
    protected boolean justFinished = false;
    /**
     * -1 means no other game is waiting for the user. Otherwise it is the id that the Next item
     * switches to.
     */
    protected int selectedGame = -1;
    protected String selectedGameStatus;
    protected String selectedGameWith;
    protected int selectedGameWithId;
    protected boolean onResumed = false;
    /**
     * The blink chain keeps going only while this is true. Opening chat or pausing clears it.
     */
    protected boolean keepBlinking = false;
    protected boolean isLocalGame = false;
    /**
     * chipsLoaded and gameDataLoaded form a join for local games. The board is enabled by
     * whichever of ChipsPainter and the computer-game load finishes second. Remote games set
     * gameDataLoaded at once in loadGame.
     */
    protected boolean chipsLoaded = false;
    protected boolean gameDataLoaded = false;
    /**
     * While true, game update broadcasts are ignored. The Pass item clears it.
     */
    protected boolean lockViews = false;
    protected boolean learningMode = false;
    /**
     * Makes sure the your-move sound plays once per turn rather than on every reload.
     */
    protected boolean playedYourMoveSound = false;
    protected boolean handRearrangeLock = false;
    /**
     * A self reference used from listeners and receivers to restart loaders. destroyObjects nulls
     * it.
     */
    protected GameBoardActivity thisActivity = this;

    // Load retry counters
    public int gameLoadAttempts = 0;
    protected int chipLoadAttempts = 0;
    protected int lineLoadAttempts = 0;
    public int handLoadAttempts = 0;
    public int gameListLoadAttempts = 0;

    // Display parameters
    protected int height, width;
    protected Display display;
    protected Point size;
    /**
     * An extra vertical chip offset added in setSizes. Every size branch in setupDisplay sets it
     * to 0.
     */
    protected int smallCardShift;
    protected int cardImageSource;
    protected int boardImageSource;
    protected int chipRedSource;
    protected int chipGreenSource;
    protected int chipBlueSource;
    /**
     * Decode options shared by setupDisplay and getCleanBoard. Both change its fields, so the
     * board decode in getCleanBoard depends on the density and config that setupDisplay left in
     * it.
     */
    protected BitmapFactory.Options options;
    protected DisplayMetrics displayMetrics;
    /**
     * The mutable board bitmap. paintExistingChips draws into it and gameBoardImage displays it.
     */
    protected Bitmap board;
    /**
     * The card sheet that is passed to CardImage to build each hand card's bitmap.
     */
    protected Bitmap baseImage;
    protected Bitmap chipRed;
    protected Bitmap chipBlue;
    protected Bitmap chipGreen;
    protected Bitmap[] cardImages;
    protected Canvas canvas;
    protected ImageView gameBoardImage;
    protected ImageView[] cardImageViews;
    /**
     * Volatile because HandViewer reads it on a pool thread, while drag handling on the UI thread
     * swaps in a new array.
     */
    protected volatile SequenceCard[] handCards;

    // Dialogs
    protected AlertDialog.Builder builder;
    /**
     * The last dialog built by the screen. onStop dismisses it.
     */
    protected AlertDialog dialog;

    // Broadcast receivers
    protected GameUpdateReceiver updateReceiver;
    protected IntentFilter updateFilter;
    /**
     * The update and chat receivers are registered through LocalBroadcastManager. The network and
     * battery receivers are registered with the system in registerAlarms.
     */
    protected ChatReceiver chatReceiver;
    protected IntentFilter chatFilter;
    protected BroadcastReceiver networkReceiver;
    protected IntentFilter networkFilter;
    protected BroadcastReceiver batteryReceiver;
    protected IntentFilter batteryFilter;

    // Corner radius
    protected float radiusX;
    protected float radiusY;

    /**
     * setMaxHandSize runs before the view array is sized, so a subclass that overrides it gets an
     * array of matching length.
     */
    public GameBoardActivity() {
    	setMaxHandSize();
    	cardImageViews = new ImageView[thisGameMaxHandSize];
    }
    
    /**
     * Size of hand.
     */
    protected void setMaxHandSize() {
    	// A hook for subclasses. Its value also bounds how many rows storeAndShowHandCards reads
    	// and how many slots the setup loops touch.
    	thisGameMaxHandSize = MAX_HAND_SIZE;
    }

    /**
     * Set up the loader manager and the broadcast receivers with their filters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        loaderManager = getLoaderManager();
        updateReceiver = new GameUpdateReceiver();
        // The action names are prefixed with the package name, so only broadcasts sent under these
        // exact names reach the receivers.
        updateFilter = new IntentFilter(getPackageName() + ".GAME_UPDATE");
        chatReceiver = new ChatReceiver();
        chatFilter = new IntentFilter(getPackageName() + ".NEW_CHAT");
        networkReceiver = new NetworkReceiver();
        networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        batteryReceiver = new BatteryReceiver();
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        // One battery receiver handles both the low and the okay action, to stop and restart
        // polling.
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
    }
    
    @Override
    protected void onLoginCreate() {
    	super.onLoginCreate();
        // Read before setupDisplay, which chooses the easy or standard images from it.
        easyViewEnabled = prefs.getBoolean(VIEW_KEY, true);
        findBoardViews();
        setCardImageViews();
        setupDisplay();
        gameBoardImage.setImageBitmap(board);
        Intent intent = getIntent();
        gameId = intent.getIntExtra("game_id", 0);
        gameStatusString = intent.getStringExtra("game_status");
        // The launching intent must carry game_status as a GameStatus name. A missing or unknown
        // value makes valueOf throw here.
        currentStatus = GameStatus.valueOf(gameStatusString);
        gameWith = intent.getStringExtra("game_with");
        gameWithId = intent.getIntExtra("game_with_id", -1);
        // A game counts as local when the opponent name equals the computer-player title string.
        // This flag switches many paths between ComputerGame and the post service.
        if (getString(R.string.titleComputerPlayer).equals(gameWith)) {
        	isLocalGame = true;
        } else {
        	isLocalGame = false;
        }
    }

    /**
     * Identify views in resources.
     */
    protected void findBoardViews() {
        // The layout must be set before any view lookup, here and in setCardImageViews.
        setContentView(R.layout.gameboard_new);
        gameBoardImage = findViewById(R.id.imageViewGameBoard);
    }

    /**
     * Unregister broadcast receivers.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are dropped while paused; GameSetup registers them again after the next
        // resume.
        unRegisterReceivers();
        // Stops the 15-second poll while the screen is not in front. GameSetup posts it again
        // after resume for connected remote games.
        mHandler.removeCallbacks(timerTask);
        try {
        	// Clearing keepBlinking makes a blink task that is already sleeping put back the plain
        	// chat icon. The catch covers a null menuBlinker when no chat has arrived.
        	keepBlinking = false;
        	menuBlinker.cancel(true);
        	menuBlinker = null;
        } catch (Exception ignore){}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	try {
    		// Dismissing here keeps a dialog from outliving the screen's window.
    		if (dialog != null) {
    			dialog.dismiss();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Unregister locally SequenceApplication broadcast receivers.
     */
    protected void unRegisterReceivers() {
        // Each unregister has its own try, so a failure for one receiver does not skip the other.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        } catch (Exception ignore) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * Register locally SequenceApplication broadcast, once: an earlier registration is dropped.
     */
    protected void registerReceivers() {
    	unRegisterReceivers();
    	LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, updateFilter);
    	// Local games have no chat, so the chat receiver is registered only for remote ones.
    	if (!isLocalGame) {
    		LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, chatFilter);
    	}
    }

    /**
     * Read preferences, clear notifications and load the game.
     */
    @Override
	protected void onResume() {
		super.onResume();
        // Preferences are read on each resume, so changes made on other screens take effect.
        learningMode = prefs.getBoolean(LEARNING_MODE_KEY, false);
        onResumed = true;
        // cancelAll clears every notification shown by this manager, not only those for this game.
        notificationManager.cancelAll();
        loadGame();
	}
    
    public void loadGame() {
		// Drops any card picked in the previous game before reloading.
		setPlayerCard(null, -1);
		if (isLocalGame) {
	        // For a local game the board must wait for the computer-game blob, so the flag starts
	        // false and the COMPUTER_GAME load sets it.
	        gameDataLoaded = false;
	        loaderManager.restartLoader(COMPUTER_GAME_LOADER_ID, null, this);
		} else {
			gameDataLoaded = true;
		}
		// Setup runs alongside the computer-game load, and either one may finish first.
		startGameSetup();
    }

    /**
     * initialize parameters and set screen listener
     */
    protected void startGameSetup() {
    	// Runs on the thread pool, so setup does not queue behind tasks started with execute(),
    	// such as the menu blinker chain.
    	GameSetup gameSetup = new GameSetup();
    	gameSetup.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }
    
    @Override
    protected void registerAlarms() {
    	// These are system-wide receivers for connectivity changes and battery low/okay. They stop
    	// and restart the poll.
    	registerReceiver(networkReceiver, networkFilter, null, null);
        registerReceiver(batteryReceiver, batteryFilter);
    }

    @Override
    protected void unRegisterAlarms() {
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered, which is why each call has its own catch.
    	try {
    		unregisterReceiver(networkReceiver);
    	} catch (Exception ignore) {
    	}
    	try {
    		unregisterReceiver(batteryReceiver);
    	} catch (Exception ignore) {
    	}
    }

    /**
     * Initiates the menu for this Display.
     * 
     * @param menu This is the Android menu object that has been initiated.
     * @return boolean Always true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Cached for showLoadingIndicator, which swaps its action view for a progress spinner.
        mRefreshMenuItem = menu.findItem(R.id.itemRefreshGame);

        // Show Easy View on large screens only
        if (width >= SMALL_SCREEN_WIDTH && height >= SMALL_SCREEN_HEIGHT) {
	        mViewMenuItem = menu.findItem(R.id.itemView);
	        if (easyViewEnabled) {
	            mViewMenuItem.setIcon(R.drawable.stdview);
	            mViewMenuItem.setTitle(getString(R.string.titleStdView));
	        } else {
	            mViewMenuItem.setIcon(R.drawable.easyview);
	            mViewMenuItem.setTitle(getString(R.string.titleEasyView));
	        }
        } else {
        	menu.removeItem(R.id.itemView);
        }

        // The general refresh item is removed; this screen uses its per-game refresh item instead.
        menu.removeItem(R.id.itemRefresh);
        menu.findItem(R.id.itemCreate).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.findItem(R.id.itemOldGames).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // Draw stays hidden until setDrawEnabled shows it.
        menu.findItem(R.id.itemDraw).setVisible(false);
        // Chat is removed for local games but only hidden for remote ones, so the GAME loader can
        // show it later.
        if (isLocalGame) {
        	menu.removeItem(R.id.itemChat);
        } else {
            menu.findItem(R.id.itemChat).setVisible(false);
        }
        if (isLocalGame) {
        	// For a local game, refresh does not reach a server; it nudges the computer to move.
        	menu.findItem(R.id.itemRefreshGame).setTitle(getString(R.string.titleNudgeComputer));
        }
        // Kept because setBoardEnabled, setDrawEnabled, the GAME loader and MenuBlinker look items
        // up in it.
        this.menu = menu;
        // This hides Pass and Dead but also clears the loading indicator, so the indicator is
        // turned back on right after.
        setBoardEnabled(false);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        showLoadingIndicator(true);
        return true;
    }

    /**
     * Enable or disable play on the board, with the pass and dead card menu items.
     * 
     * @param isEnabled Whether the player may play now.
     */
    protected void setBoardEnabled(Boolean isEnabled) {
    	// Any enable or disable also ends the loading indicator.
    	showLoadingIndicator(false);
        if (isEnabled) {
            enabled = true;
            menu.findItem(R.id.itemPass).setVisible(true);
            // Dead Card is shown only while play is enabled and the game record allows it.
            if (deadCardEnabled) {
                menu.findItem(R.id.itemDead).setVisible(true);
            } else {
    			menu.findItem(R.id.itemDead).setVisible(false);
            }
        } else {
            enabled = false;
            menu.findItem(R.id.itemPass).setVisible(false);
            menu.findItem(R.id.itemDead).setVisible(false);
        }
    }

    /**
     * Show the draw menu item, only when manual drawing is on for this game.
     * 
     * @param drawEnabled Whether drawing a card is allowed now.
     */
    protected void setDrawEnabled(boolean drawEnabled) {
        // Draw appears only when the caller allows it and the game record had drawmanual set to 1.
        if (drawEnabled && drawManual) {
            menu.findItem(R.id.itemDraw).setVisible(true);
        } else {
            menu.findItem(R.id.itemDraw).setVisible(false);
        }
    }

    /**
     * The user selected a secondary menu item.</br>
     * Options call dialog boxes or invoke actions:
     * Open Chat dialog box, toggle easy view, pass, draw card, replace a dead card, next game or refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);

		// Up navigation goes to the home screen and closes this one.
		if (item.getItemId() == android.R.id.home) {
			startActivity(homeIntent);
		    finish();

         // Open Chat dialog box when chat menu item is selected.
		} else if (item.getItemId() == R.id.itemChat) {
            // Opening chat stops the blinking icon at its next step.
            keepBlinking = false;
			Intent chatIntent = new Intent(GameBoardActivity.this, ChatActivity.class);
			chatIntent.putExtra("game_id", gameId);
			chatIntent.putExtra("with_id", gameWithId);
			chatIntent.putExtra("chat_enabled", chatEnabled);
			startActivity(chatIntent);

        // Simple/Standard  View toggle View menu item is pressed.
        } else if (item.getItemId() == R.id.itemView) {
        	if (easyViewEnabled) {
        	    easyViewEnabled = false;
	            mViewMenuItem.setIcon(R.drawable.easyview);
	            mViewMenuItem.setTitle(getString(R.string.titleEasyView));
        	} else {
        	    easyViewEnabled = true;
	            mViewMenuItem.setIcon(R.drawable.stdview);
	            mViewMenuItem.setTitle(getString(R.string.titleStdView));
        	}
            // The choice is saved first; reloadDisplay then decodes every image again in the new
            // style.
            updateViewInPreferences();
        	reloadDisplay();

        // Pass menu item is selected
        } else if (item.getItemId() == R.id.itemPass) {
            // Clearing lockViews lets game update broadcasts through again. The pass itself runs
            // only when the dialog's Yes button calls doPass.
            lockViews = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.messageConfirmPass))
                    .setPositiveButton("Yes", confirmPassOnClickListener)
                    .setNegativeButton("No", confirmPassOnClickListener)
                    .show();

        // Draw menu item is selected
        } else if (item.getItemId() == R.id.itemDraw) {
            String moveString;
            if (isLocalGame) {
            	moveString = getString(R.string.messageMoving);
            } else {
            	moveString = getString(R.string.messageSending);
            }
            this.setHeadings(moveString);
            this.setDrawEnabled(false);
            Toast.makeText(this.getApplication(), "Drawing card.", Toast.LENGTH_LONG).show();
            ContentValues values = new ContentValues();
            // drawmanual is set to 0 in the stored record before sending, so a reload keeps Draw
            // hidden. If the send fails, onReceiveResult writes the in-memory flag back.
            values.put("drawmanual", 0);
            Uri updateUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + gameId);
            getContentResolver().update(updateUri, values, null, null);
            this.showLoadingIndicator(true);
				
            // The post service receives the request as an Object array led by a command name, and
            // replies through postResultReceiver.
            Intent postIntent = new Intent(getApplicationContext() , SequenceApplication.postServiceClass);
            postIntent.putExtra("proposed_messages", new Object[]{"Draw", gameId});
            postIntent.putExtra("receiver", postResultReceiver);
            try {
                this.startService(postIntent);
            } catch (Exception ignore) {
            }

        // Dead Card menu item is selected
        } else if (item.getItemId() == R.id.itemDead) {
            if (playerCard == null) {
                Toast.makeText(this.getApplication(), "Select a card first.", Toast.LENGTH_LONG).show();
            } else {
                boolean isDeadCard = true;
                // A card of value 11 is never treated as dead.
                if (playerCard.getValue() == 11) {
                    isDeadCard = false;
                } else {
                    // Scans every cell with checkMatch. A result of 1 anywhere means the card can
                    // still be played. The outer loop's check on rst ends the scan after the inner
                    // break.
                    for (int col = 0, rst = -1; col <= 9 && rst != 1; col++) {
                        for (int row = 0; row <= 9; row++) {
                            rst = MoveMaker.checkMatch(myTeam, playerCard, col, row, chips, sequences);
                            if (rst == 1) {
                                isDeadCard = false;
                                break;
                            }
                        }
                    }
                }
                if (isDeadCard) {
                    String moveString = getString(R.string.messageSending);
                    this.setHeadings(moveString);
    				menu.findItem(R.id.itemDead).setVisible(false);
				    Toast.makeText(this.getApplication(), "Replacing card.", Toast.LENGTH_LONG).show();
				    // Dims the card being replaced until the new hand loads.
				    cardImageViews[playerCardPosition].setAlpha(0.7f);
					ContentValues values = new ContentValues();
					// As with Draw, deadcard is zeroed in the record first; onReceiveResult
					// restores it after a failed send.
					values.put("deadcard", 0);
					Uri updateUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + gameId);
					getContentResolver().update(updateUri, values, null, null);
					showLoadingIndicator(true);
					// Local swaps run in DeadCardHandler off the UI thread. Remote ones send the
					// slot number to the server.
					if (this.isLocalGame) {
				        DeadCardHandler dch = new DeadCardHandler(this.thisPlayer, this.computerGame);
				        dch.execute(this.playerCardPosition);
					} else {
					    Intent postIntent = new Intent(getApplicationContext(), SequenceApplication.postServiceClass);
				        postIntent.putExtra("proposed_messages", new Object[]{"DeadCard", gameId, playerCardPosition});
				        postIntent.putExtra("receiver", this.postResultReceiver);
				        try {
				            startService(postIntent);
				        } catch (Exception ignore) {
				        }
				    }
					// Cleared after the task or intent has taken the slot, so a second tap on Dead
					// asks for a card again.
					this.setPlayerCard(null, -1);
                } else {
                    Toast.makeText(this.getApplication(), "Not a dead card.", Toast.LENGTH_LONG).show();
                }
            }

        // Get Next game
        } else if (item.getItemId() == R.id.itemNext) {
			// selectedGame comes from the GAMELIST loader; -1 means no other game is waiting.
			if (this.selectedGame == -1) {
				// No next game
				builder = new AlertDialog.Builder(this);
		        // Build a dialog box and show it
		        builder.setMessage(getString(R.string.messageNoMoreGames))
		        	.setPositiveButton("OK", endListOnClickListener)
		        	.setCancelable(false);
		        this.dialog = builder.create();
		        // Each dialog in this screen is shown only when the activity is not finishing,
		        // since its window may already be going away.
		        if (!isFinishing()) {
		        	dialog.show();
		            ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		        }
			} else {
		        // Switching games replaces the id, status and opponent in place, then reloads
		        // through the same path a resume uses.
		        gameId = selectedGame;
		        this.gameStatusString = this.selectedGameStatus;
		        this.currentStatus = GameStatus.valueOf(this.gameStatusString);
		        this.gameWith = selectedGameWith;
		        this.gameWithId = selectedGameWithId;
		        if (getString(R.string.titleComputerPlayer).equals(this.gameWith)) {
		        	this.isLocalGame = true;
		        } else {
		        	this.isLocalGame = false;
		        }
		        // The menu was built for the last game: rebuild it (chat, nudge) for this one.
		        invalidateOptionsMenu();
				loadGame();
			}

        // Refresh menu item
        } else if (item == mRefreshMenuItem) {
			// Clears the move text while the refresh runs.
			String moveString = "";
			setHeadings(moveString);
			this.showLoadingIndicator(true);
            if (this.isLocalGame) {
            	// A local refresh asks the saved computer game to make its move.
            	refreshComputerGame();
            } else {
	            Intent postIntent = new Intent(getApplicationContext(), SequenceApplication.postServiceClass);
				// check in case "refresh" pressed after issuing an invitation
			    if (this.currentStatus.equals(GameStatus.PENDING)) {
			        // accept the invite if still pending
			        postIntent.putExtra("proposed_messages", new Object[]{"AcceptInviteMobile", this.gameId});
			    } else {
			    	// refresh any other time
				    postIntent.putExtra("proposed_messages", new Object[]{"GameUpdateMobile", this.gameId, this.currentStatus});
			    }
				postIntent.putExtra("receiver", this.postResultReceiver);
				try {
				    startService(postIntent);
				} catch (Exception ignore) {
				}
				// Chat is refreshed alongside the game when chat is on. The intent is reused with
				// the receiver extra removed and a new command array.
				if (chatEnabled) {
	            	postIntent.removeExtra("receiver");
					postIntent.putExtra("proposed_messages", new Object[]{"ChatUpdate", this.gameId});
					this.startService(postIntent);
				}
            }
        }
        return true;
    }

    protected void refreshComputerGame() {
    	// Nothing to nudge when no computer game is saved.
    	if (this.computerGame != null) {
    		// The computer's move is handed postResultReceiver, so its outcome reaches
    		// onReceiveResult like a server reply.
    		this.computerGame.executeComputerMove(this, this.postResultReceiver);
    	}
    }

    /**
     * Pass - handle on-screen and game related actions.
     */
    protected void doPass() {
        // Input is disabled first, so a second tap cannot start another move while the pass is in
        // flight.
        setBoardEnabled(false);
        String moveString;
        if (isLocalGame) {
        	moveString = getString(R.string.messageMoving);
        } else {
        	moveString = getString(R.string.messageSending);
        }
        setHeadings(moveString);
        try {
        	// No card may be picked, which leaves playerCardPosition at -1; the catch absorbs the
        	// array error in that case.
        	cardImageViews[playerCardPosition].setAlpha(0.7f);
        } catch (Exception ignore) {
		}

        showLoadingIndicator(true);
        if (isLocalGame) {
        	playLocalPass();
        } else {
            Intent postIntent = new Intent(getApplicationContext(), SequenceApplication.postServiceClass);
            // A data-collection message goes out on this intent before the pass, which then
            // travels on the same intent with its own command.
            sendDataCollection(postIntent);
            postIntent.putExtra("proposed_messages", new Object[]{"Pass", gameId});
            postIntent.putExtra("receiver", postResultReceiver);
            try {
                startService(postIntent);
            } catch (Exception ignore) {
            }
        }
    }

    protected void playLocalPass() {
    	// A pass is sent as a local move with no SequenceMove.
    	this.computerGame.playLocalMove(userId, this.thisPlayer, this, postResultReceiver, null);
    }

	/**
	 * Builds the action bar text from the team. For example, team RED with "Your move." gives "You
	 * are RED. Your move." and the subtitle "Playing <opponent> #<id>". Any other team value, such
	 * as before the game record loads, shows "Please wait...".
	 */
	protected void setHeadings(String moveString) {
        teamTitleText = "";
        getActionBar().setSubtitle("Playing " + gameWith + " #" + gameId);
        if (myTeam == SequenceApplication.RED_TEAM) {
            myTeamName = "RED";
            teamTitleText = "You are " + myTeamName;
        } else if (myTeam == SequenceApplication.BLUE_TEAM) {
            myTeamName = "BLUE";
            teamTitleText = "You are " + myTeamName;
        } else if (myTeam == SequenceApplication.GREEN_TEAM) {
            myTeamName = "GREEN";
            teamTitleText = "You are " + myTeamName;
        } else {
            teamTitleText = "Please wait...";
        }
        getActionBar().setTitle(teamTitleText + ". " + moveString);
	}

    /**
     * All data is retrieved through the content providers.
     * 
     * @param id Identifier of the loader, one of:<br> 
     * - GAME_LOADER_ID<br>
     * - HAND_LOADER_ID<br>
     * - CHIP_LOADER_ID<br>
     * - LINES_LOADER_ID<br>
     * - COMPUTER_GAME_LOADER_ID<br>
     * - GAMELIST_LOADER_ID<br>
     * @param args A Bundle object.  Inherited from LoaderManager.LoaderCallbacks objects.
     * @return The new Loader, or null for an unknown identifier.
     * 
     * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each branch bumps its attempt counter when the loader is built, so the counter counts
        // loads actually started. onLoadFinished compares it with GAME_RELOAD_ATTEMPTS. An unknown
        // id returns null.
        CursorLoader loader = null;
        if (id == GAME_LOADER_ID) {
            Uri baseUri = StatusProvider.CONTENT_URI;
            // gameId is an int, so concatenating it into the selection adds only digits.
            String selection = "_id = " + gameId;
            gameLoadAttempts += 1;
            loader = new CursorLoader(this, baseUri, STATUS_PROJECTION, selection, null, null);
        } else if (id == HAND_LOADER_ID) {
            Uri baseUri = HandProvider.CONTENT_URI;
            String selection = "gameid = " + gameId;
            handLoadAttempts += 1;
            // Sorted by position so the cursor order matches the hand slots.
            loader = new CursorLoader(this, baseUri, HAND_PROJECTION, selection, null, "position ASC");
        } else if (id == CHIP_LOADER_ID) {
            Uri baseUri = ChipProvider.CONTENT_URI;
            String selection = "gameid = " + gameId;
            chipLoadAttempts += 1;
            // Sorted by row, since the chip handler reads the first ten rows in order.
            loader = new CursorLoader(this, baseUri, CHIPS_PROJECTION, selection, null, "row ASC");
        } else if (id == LINES_LOADER_ID) {
            Uri baseUri = SequenceLinesProvider.CONTENT_URI;
            String selection = "gameid = " + gameId;
            lineLoadAttempts += 1;
            loader = new CursorLoader(this, baseUri, LINES_PROJECTION, selection, null, null);
        } else if (id == COMPUTER_GAME_LOADER_ID) {
            Uri baseUri = ComputerGameProvider.CONTENT_URI;
            // The computer game always sits in row 1 of its own provider.
            String selection = "_id = 1";
            loader = new CursorLoader(this, baseUri, COMPUTER_GAME_PROJECTION, selection, null, null);
        } else if (id == GAMELIST_LOADER_ID) {
            Uri baseUri = StatusProvider.CONTENT_URI;
            // selects any active or pending game this user needs to play other than this one.
    		String selection = "next_to_play = " + userId + " AND "
    				+ "_id != " + this.gameId + " AND "
    				+ "_id != 1" + " AND ("
    				+ "game_status = 'ACTIVE' OR "
    				+ "game_status = 'PENDING')";
            gameListLoadAttempts += 1;
            // Newest game first; loadList looks only at the first row.
            loader = new CursorLoader(this, baseUri, GAMELIST_PROJECTION, selection, null, "_id DESC");
        }
        return loader;
    }

    /**
     * Handle results of data retrieval through the content providers.<br>
     * If a read fails, retry up to GAME_RELOAD_ATTEMPTS times, waiting GAME_RELOAD_DELAY ms each time.<br>
     * After that, gives the option of retrying.
     * 
     * @param loader Loader object reference.
     * @param cursor Database pointer for retrieved data.
     * 
     * @see android.app.LoaderManager.LoaderCallbacks#onLoadFinished(Loader, Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The loaders chain: a good game record starts the chip loader, good chips start the lines
        // loader, and good lines start ChipsPainter. The board is therefore repainted only after
        // all three reads succeed.
        if (loader.getId() == GAME_LOADER_ID) {
        	// loaded data from game record
        	try {
                // Any failure below, such as an empty cursor, a missing column or an unknown
                // status name, jumps to the retry branch.
                cursor.moveToFirst();
        	    int column = cursor.getColumnIndex("next_to_play");
	            this.nextToPlay = cursor.getInt(column);
	            this.drawManual = false;
	            column = cursor.getColumnIndex("drawmanual");
	            // Flags are stored as integers, and only 1 means on.
	            if (cursor.getInt(column) == 1) {
	            	this.drawManual = true;
	            }
	            this.deadCardEnabled = false;
	            column = cursor.getColumnIndex("deadcard");
	            if (cursor.getInt(column) == 1) {
	            	this.deadCardEnabled = true;
	            }
	            column = cursor.getColumnIndex("myteam");
	            this.myTeam = cursor.getInt(column);
	            column = cursor.getColumnIndex("game_status");
	            String gameStatus = cursor.getString(column);
	            this.gameStatusString = gameStatus;
	            this.currentStatus = GameStatus.valueOf(gameStatus);
	            column = cursor.getColumnIndex("lastmovex");
	            this.lastMove[0] = cursor.getInt(column);
	            column = cursor.getColumnIndex("lastmovey");
	            this.lastMove[1] = cursor.getInt(column);
	            column = cursor.getColumnIndex("neededblue");
	            // Needed-sequence counts are stored by team constant, matching the winner scan in
	            // ChipsPainter.
	            this.sequencesNeeded[SequenceApplication.BLUE_TEAM] = cursor.getInt(column);
	            column = cursor.getColumnIndex("neededgreen");
	            this.sequencesNeeded[SequenceApplication.GREEN_TEAM] = cursor.getInt(column);
	            column = cursor.getColumnIndex("neededred");
	            this.sequencesNeeded[SequenceApplication.RED_TEAM] = cursor.getInt(column);
	
	            this.chatEnabled = false;
	            column = cursor.getColumnIndex("chat");
	            if (cursor.getInt(column) == 1) {
	                this.chatEnabled = true;
	            }
	            // Show the chat menu item for all but local games
	            if (!this.isLocalGame) {
	                // This lookup needs the options menu to exist already.
	                menu.findItem(R.id.itemChat).setVisible(true);
	            }
	
	            // Done with the canceled status.
	            if (gameStatus.equals("CANCELED")) {
					builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.messageGameCanceled))
					    .setPositiveButton("OK", canceledOnClickListener)
					    .setCancelable(false);
					dialog = builder.create();
	                if (!isFinishing()) {
	    				dialog.show();
	                }
	                // Returns before the chip load and before the attempt counter is reset.
	                return;
	            }
	
	            // Once a game has finished, it cannot be refreshed.
	            if (gameStatus.equals("ARCHIVED") || gameStatus.equals("FINISHED")) {
	                try {
	                    mRefreshMenuItem.setVisible(false);
	                } catch (Exception ignore) {
	                    ignore.printStackTrace();
	                }
	            }
	
	            // Load the chips for games in play or ended.
				if (gameStatus.equals("ACTIVE") || gameStatus.equals("FINISHED") || gameStatus.equals("ARCHIVED")) {
					this.chipLoadAttempts = 0;
					this.loaderManager.restartLoader(CHIP_LOADER_ID, null, this);
				}
	
				// Chat is fetched on every successful game load when chat is on and the app
				// reports a connection.
				if (chatEnabled && SequenceApplication.getInstance().isConnected()) {
					Intent postIntent = new Intent(this, SequenceApplication.postServiceClass);
					postIntent.putExtra("proposed_messages", new Object[]{"ChatUpdate", this.gameId});
					try {
					    startService(postIntent);
					} catch (Exception ignore) {
					}
				}
				// Reset only on success, so the next failure starts a fresh set of retries.
				gameLoadAttempts = 0;
        	} catch (Exception e1) {
        		// Failed to load game data, keep retrying, then give up and allow user to retry
				if (this.gameLoadAttempts <= GAME_RELOAD_ATTEMPTS) {
		            try {
		                Thread.sleep(GAME_RELOAD_DELAY);
		            } catch (InterruptedException e) {
		            }
		            loaderManager.restartLoader(GAME_LOADER_ID, null, this);
				} else {
					// Receivers are dropped while the dialog is up, so broadcasts cannot restart
					// the loader underneath it. The Yes handler registers them again.
					unRegisterReceivers();
					builder = new AlertDialog.Builder(this);
					builder.setMessage("Game is busy.  Retry?")
					    .setPositiveButton("Yes", reloadOnClickListener)
					    .setNegativeButton("No", reloadOnClickListener)
					    .setCancelable(false);
					dialog = builder.create();
					if (!isFinishing()) {
					    dialog.show();
					}
				}
        	}
        }

        // HAND_LOADER_ID
        if (loader.getId() == HAND_LOADER_ID) {
        	// The hand cursor has its own retry handling in loadHand.
        	loadHand(cursor);
        }

        // CHIP_LOADER_ID
        if (loader.getId() == CHIP_LOADER_ID) {
            // Reads the first ten rows in cursor order. The stored row value replaces the loop
            // variable before any cell is written, so each row's values land on the board row it
            // names, and the loop carries on from that value plus one.
            int row = 0;
            try {
	            // Loop through the results, adding them in chips.
	            for (row = 0; row <= 9; row++) {
	                // moveToPosition fails past the last row, and the next getInt then throws,
	                // which sends the load to retry. Fewer than ten rows therefore never reach the
	                // lines loader.
	                cursor.moveToPosition(row);
		            int column = cursor.getColumnIndex("row");
	                row = cursor.getInt(column);
		            column = cursor.getColumnIndex("c0");
	                int chip = cursor.getInt(column);
	                // The c columns fill chips column by column for this row.
	                chips[0][row] = chip;
		            column = cursor.getColumnIndex("c1");
	                chip = cursor.getInt(column);
	                chips[1][row] = chip;
		            column = cursor.getColumnIndex("c2");
	                chip = cursor.getInt(column);
	                chips[2][row] = chip;
		            column = cursor.getColumnIndex("c3");
	                chip = cursor.getInt(column);
	                chips[3][row] = chip;
		            column = cursor.getColumnIndex("c4");
	                chip = cursor.getInt(column);
	                chips[4][row] = chip;
		            column = cursor.getColumnIndex("c5");
	                chip = cursor.getInt(column);
	                chips[5][row] = chip;
		            column = cursor.getColumnIndex("c6");
	                chip = cursor.getInt(column);
	                chips[6][row] = chip;
		            column = cursor.getColumnIndex("c7");
	                chip = cursor.getInt(column);
	                chips[7][row] = chip;
		            column = cursor.getColumnIndex("c8");
	                chip = cursor.getInt(column);
	                chips[8][row] = chip;
		            column = cursor.getColumnIndex("c9");
	                chip = cursor.getInt(column);
	                chips[9][row] = chip;
		            column = cursor.getColumnIndex("s0");
	                chip = cursor.getInt(column);
	                // The s columns fill sequences in the same [column][row] layout.
	                sequences[0][row] = chip;
		            column = cursor.getColumnIndex("s1");
	                chip = cursor.getInt(column);
	                sequences[1][row] = chip;
		            column = cursor.getColumnIndex("s2");
	                chip = cursor.getInt(column);
	                sequences[2][row] = chip;
		            column = cursor.getColumnIndex("s3");
	                chip = cursor.getInt(column);
	                sequences[3][row] = chip;
		            column = cursor.getColumnIndex("s4");
	                chip = cursor.getInt(column);
	                sequences[4][row] = chip;
		            column = cursor.getColumnIndex("s5");
	                chip = cursor.getInt(column);
	                sequences[5][row] = chip;
		            column = cursor.getColumnIndex("s6");
	                chip = cursor.getInt(column);
	                sequences[6][row] = chip;
		            column = cursor.getColumnIndex("s7");
	                chip = cursor.getInt(column);
	                sequences[7][row] = chip;
		            column = cursor.getColumnIndex("s8");
	                chip = cursor.getInt(column);
	                sequences[8][row] = chip;
		            column = cursor.getColumnIndex("s9");
	                chip = cursor.getInt(column);
	                sequences[9][row] = chip;
	            }
				// Lines are loaded only after the chips, since the painter reads chips to colour
				// each line.
				lineLoadAttempts = 0;
				loaderManager.restartLoader(LINES_LOADER_ID, null, this);
				chipLoadAttempts = 0;
            } catch (Exception e) {
                // handle the exception.
                if (chipLoadAttempts <= GAME_RELOAD_ATTEMPTS) {
                    try {
                        Thread.sleep(GAME_RELOAD_DELAY);
                    } catch (InterruptedException e1) {
                    }
                    loaderManager.restartLoader(CHIP_LOADER_ID, null, this);
                } else {
					this.unRegisterReceivers();
					builder = new AlertDialog.Builder(this);
					builder.setMessage("Game is busy.  Retry?")
					    .setPositiveButton("Yes", reloadChipOnClickListener)
					    .setNegativeButton("No", reloadChipOnClickListener)
					    .setCancelable(false);
					dialog = builder.create();
					if (!isFinishing()) {
					    dialog.show();
					}
                }
            }
        }

         // LINES_LOADER_ID
        if (loader.getId() == LINES_LOADER_ID) {
            // Each load starts from an empty list, so an empty cursor simply paints no lines.
            sequenceLines = new ArrayList<int[]>();
            int[] line;
            int column;
            try {
	            while (cursor.moveToNext()) {
	            	line = new int[4];
		            column = cursor.getColumnIndex("start_col");
	                line[0] = cursor.getInt(column);
		            column = cursor.getColumnIndex("start_row");
	                line[1] = cursor.getInt(column);
		            column = cursor.getColumnIndex("end_col");
	                line[2] = cursor.getInt(column);
		            column = cursor.getColumnIndex("end_row");
	                line[3] = cursor.getInt(column);
	                sequenceLines.add(line);
	            }
	
				// Now paint 'em.
				new ChipsPainter(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Counted as done once the painter has been started; the painter's own failures
				// are not retried.
				lineLoadAttempts = 0;
            } catch (Exception e) {
                // handle the exception.
                if (lineLoadAttempts <= GAME_RELOAD_ATTEMPTS) {
                    try {
                        Thread.sleep(GAME_RELOAD_DELAY);
                    } catch (InterruptedException e1) {
                    }
                    loaderManager.restartLoader(LINES_LOADER_ID, null, this);
                } else {
					this.unRegisterReceivers();
					builder = new AlertDialog.Builder(this);
					builder.setMessage("Game is busy.  Retry?")
					    .setPositiveButton("Yes", reloadLineOnClickListener)
					    .setNegativeButton("No", reloadLineOnClickListener)
					    .setCancelable(false);
					dialog = builder.create();
					if (!isFinishing()) {
					    dialog.show();
					}
                }
            }
        }
        
        // COMPUTER_GAME_LOADER_ID
        if (loader.getId() == COMPUTER_GAME_LOADER_ID) {
    		// An empty cursor leaves computerGame null, and refreshComputerGame then does nothing.
    		if (cursor.moveToFirst()) {
	            int column = cursor.getColumnIndex("game_blob");
	    		byte[] dbObject = cursor.getBlob(column);
	    		// BlobHelper turns the stored bytes back into an object, which is cast to
	    		// ComputerGame.
	    		this.computerGame  = (ComputerGame) BlobHelper.getBlob(dbObject);
    			// The player is looked up by the user id parsed as an int; a non-numeric id throws
    			// here.
    			this.thisPlayer = this.computerGame.getActivePlayer(Integer.parseInt(this.userId));
    			this.gameDataLoaded = true;
		        // This is the second half of the join: if ChipsPainter already ran, the board is
		        // enabled now; otherwise ChipsPainter enables it later.
		        if (this.chipsLoaded) {
		            setBoardEnabled(true);
				}
    		} else {
    			// New or empty game
    			this.computerGame = null;
    		}
        }

        // GAMELIST_LOADER_ID
        if (loader.getId() == GAMELIST_LOADER_ID) {
        	// The game list has its own retry handling in loadList.
        	loadList(cursor);
        }

    }

	/**
	 * Uses the same retry scheme as the other loaders, but its dialog asks about loading the
	 * cards.
	 */
	protected void loadHand(Cursor cursor) {
		try {
        	storeAndShowHandCards(cursor);
        } catch (Exception e) {
        	// error retrieving data.
        	if (handLoadAttempts <= GAME_RELOAD_ATTEMPTS) {
	            try {
	                Thread.sleep(GAME_RELOAD_DELAY);
	            } catch (InterruptedException e1) {
	            }
	            loaderManager.restartLoader(HAND_LOADER_ID, null, this);
        	} else {
				this.unRegisterReceivers();
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Game is busy.  Retry loading cards?")
				    .setPositiveButton("Yes", reloadHandOnClickListener)
				    .setNegativeButton("No", reloadHandOnClickListener)
				    .setCancelable(false);
				dialog = builder.create();
				if (!isFinishing()) {
				    dialog.show();
				}
        	}
        }
	}

	/**
	 * Reads at most thisGameMaxHandSize rows and compares each with the card already in its slot
	 * by suit, value and instance. A new card object with the same three values counts as
	 * unchanged, so a reload with the same hand leaves the images alone.
	 */
	protected void storeAndShowHandCards(Cursor cursor) {
		this.handSize = 0;
    	boolean handChanged = false;
		while (cursor.moveToNext() && this.handSize < thisGameMaxHandSize) {
            int column = cursor.getColumnIndex("position");
		    int position = cursor.getInt(column);
            column = cursor.getColumnIndex("value");
		    int value = cursor.getInt(column);
            column = cursor.getColumnIndex("suit");
		    int suit = cursor.getInt(column);
            column = cursor.getColumnIndex("instance");
		    int instance = cursor.getInt(column);
			SequenceCard newCard = new SequenceCard(value, suit, instance);
			// check if hand changed.
			if (this.handCards[position] == null) {
				this.handCards[position] = newCard;
				handChanged = true;
			} else if (this.handCards[position].getSuit() != newCard.getSuit()
					|| this.handCards[position].getValue() != newCard.getValue()
					|| this.handCards[position].getInstance() != newCard.getInstance()) {
				this.handCards[position] = newCard;
				handChanged = true;
			}
			// handSize counts rows read. HandViewer shows slots 0 to handSize - 1, which matches
			// the stored positions when they run 0, 1, 2 and so on without gaps.
			this.handSize++;
		}
		if (handChanged) {
	       	// Card bitmaps are built on the pool thread; the views are updated in HandViewer's
	       	// onPostExecute.
	       	new HandViewer(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.handSize);
		}
		this.handLoadAttempts = 0;
	}

	/**
	 * Only the first row matters. selectedGame is reset to -1 first, so an empty result means
	 * there is no next game.
	 */
	protected void loadList(Cursor cursor) {
		this.selectedGame = -1;
        try {
    	    if (cursor.moveToNext()) {
	            int column = cursor.getColumnIndex("_id");
	            this.selectedGame = cursor.getInt(column);
	            column = cursor.getColumnIndex("game_status");
	            this.selectedGameStatus = cursor.getString(column);
	            column = cursor.getColumnIndex("with_name");
	            this.selectedGameWith = cursor.getString(column);
	            column = cursor.getColumnIndex("with_id");
	            this.selectedGameWithId = cursor.getInt(column);
    	    }
	        this.gameListLoadAttempts = 0;
        } catch (Exception e) {
        	// error retrieving data.
        	if (this.gameListLoadAttempts <= GAME_RELOAD_ATTEMPTS) {
	            try {
	                Thread.sleep(GAME_RELOAD_DELAY);
	            } catch (InterruptedException e1) {
	            }
	            loaderManager.restartLoader(GAMELIST_LOADER_ID, null, this);
        	} else {
				this.unRegisterReceivers();
				builder = new AlertDialog.Builder(this);
				builder.setMessage("Game is busy.  Retry?")
				    .setPositiveButton("Yes", reloadListOnClickListener)
				    .setNegativeButton("No", reloadListOnClickListener)
				    .setCancelable(false);
				dialog = builder.create();
				if (!isFinishing()) {
				    dialog.show();
				}
        	}
        }
	}

    /**
     * Nothing to release, since each cursor is read completely inside onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * A player selects a space on the board by tapping it or dropping a hand card on it.
     * 
     * @param downX X value of the point that was selected on the screen.
     * @param downY Y value of the point that was selected on the screen.
     */
    private void selectSpace(float downX, float downY) {
        // Converts view coordinates to a cell using the sizes from measureBoard. For example, with
        // boardLeft 100 and cardOffsetW 80, a tap at x 340 gives (340 - 100) / 80 = 3, so column
        // 3; the int cast truncates.
        int col = (int) ((downX - boardLeft) / cardOffsetW);
        int row = (int) ((downY - boardTop) / cardOffsetH);

        if (playerCard == null) {
            Toast.makeText(this.getApplication(), "Pick a card from your hand before trying to place a chip.", Toast.LENGTH_LONG).show();
        } else if ((col == 0 && row == 0) || (col == 0 && row == 9) || (col == 9 && row == 0) || (col == 9 && row == 9)) {
            Toast.makeText(this.getApplication(), "You can't place a chip in a corner. \nCorners can be part of any player's sequence.", Toast.LENGTH_LONG).show();
        } else {
            // The checkMatch result picks the action: 2 removes a chip, 1 places one, and 0, -1,
            // 3, 4 and 5 each show a message. Any other value does nothing.
            int rst = MoveMaker.checkMatch(myTeam, playerCard, col, row, this.chips, this.sequences);
            if (rst == 2) {
                removeChip(col, row);
            } else if (rst == 1) {
                placeChip(col, row);
            } else if (rst == 3) {
                Toast.makeText(this.getApplication(), "One-eyed Jacks remove but\nyou can't remove your own chips.", Toast.LENGTH_LONG).show();
            } else if (rst == 4) {
                Toast.makeText(this.getApplication(), "One-eyed Jacks remove but\nthere's no chip on that space.", Toast.LENGTH_LONG).show();
            } else if (rst == 5) {
                Toast.makeText(this.getApplication(), "One-eyed Jacks remove but you can not\nremove part of an existing Sequence.", Toast.LENGTH_LONG).show();
            } else if (rst == 0) {
                Toast.makeText(this.getApplication(), "Space already taken.", Toast.LENGTH_LONG).show();
            } else if (rst == -1) {
                Toast.makeText(this.getApplication(), "Cards do not match. Try again \nor use a different card.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Measures the board's borders within its view.<br>
     * Values are used to check whether a selected point lies on the game board.
     *
     * @param v The board image view.
     **/
    private void measureBoard(View v) {
        float viewWidth = v.getWidth();
        float viewHeight = v.getHeight();
        // The image matrix's translation entries, values[2] and values[5], are the x and y offsets
        // of the drawn board inside the view. The right and bottom edges mirror them, assuming the
        // board is centred. For example, a 1000-wide view with offset 100 gives left 100, right
        // 900 and cells 80 wide.
        Matrix matrix = ((ImageView) v).getImageMatrix();
        float[] values = new float[9];
        matrix.getValues(values);
        boardLeft = values[2];
        boardRight = viewWidth - boardLeft;
        boardTop = values[5];
        boardBottom = viewHeight- boardTop;
        cardOffsetW = ((boardRight - boardLeft) / 10);
        cardOffsetH = ((boardBottom - boardTop) / 10);
    }
	
    /**
     * Place a player's chip on the game board for a valid move selected by the player.
     * 
     * @param col This parameter notifies this method which column the player made a valid move in for this turn.
     * @param row This parameter notifies this method which row the player made a valid move in for this turn.
     */
    private void placeChip(int col, int row) {
        // Disabled first, so a second tap cannot make another move before the reply.
        setBoardEnabled(false);
        // One new array serves both fields: the move object carries lastPlayAt and the painter
        // reads lastMove.
        lastMove = lastPlayAt = new int[] { col, row };
        // The chip is set locally before sending, so the repaint shows it at once.
        chips[col][row] = myTeam;
        chipPlaced = true;
        chipRemoved = false;
        if (soundsOn) {
            // jacks of suits 3 and 2 play the wild tone
            if (playerCard.getValue() == 11 && (playerCard.getSuit() == 3 || playerCard.getSuit() == 2)) {
                try {
                    SequenceApplication.getInstance().playSound(SequenceApplication.getInstance().wildTone,  1.0f, 1.0f, 0, 0, 1.0f);
                } catch (Exception e) {
                		e.printStackTrace();
                }
            } else {
                try {
                    SequenceApplication.getInstance().playSound(SequenceApplication.getInstance().placeChipTone, 0.7f, 0.7f, 0, 0, 1.0f);
                } catch (Exception e) {
            		e.printStackTrace();
                }
            }
        }
        // makeMove hides the played card and sends the move; the repaint then highlights the new
        // cell.
        makeMove();
        paintExistingChips();
        gameBoardImage.setImageBitmap(board);
    }

    /**
     * Removes an existing chip from the game board for a valid move selected by the player with a one eyed jack.
     * 
     * @param col This parameter notifies this method which column the player made a valid move in for this turn.
     * @param row This parameter notifies this method which row the player made a valid move in for this turn.
     */
    private void removeChip(int col, int row) {
        setBoardEnabled(false);
        lastMove = lastPlayAt = new int[] { col, row };
        // Clearing the cell to 0 makes the repaint drop the chip. chipRemoved, not chipPlaced,
        // goes with this move.
        chips[col][row] = 0;
        chipPlaced = false;
        chipRemoved = true;
        if (soundsOn) {
            try {
                SequenceApplication.getInstance().playSound(SequenceApplication.getInstance().removeChipTone, 0.5f, 0.5f, 0, 0, 1.0f);
            } catch (Exception e) {
        		e.printStackTrace();
            }
        }
        makeMove();
        paintExistingChips();
        gameBoardImage.setImageBitmap(board);
    }

    /**
     * Respond to touch on hand cards.
     */
	protected class HandTouchDetector implements View.OnTouchListener {
        private int position;
    	
        public HandTouchDetector(int position) {
        	this.position = position;
        }
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Picks the card on press and returns false, so the view still runs its own touch
			// handling. That handling lets a long press on the same touch start the drag.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// update card image transparency
					highlightTouchedCard(v, this.position);
					setPlayerCard(handCards[this.position], this.position);
			    break;

			    default:
			    break;
		    }			
			return false;
		}
	}
	
	/**
     * Start dragging a hand card on long press.
     */
	protected class HandLongClickDetector implements View.OnLongClickListener {
        private int position;
    	
        public HandLongClickDetector(int position) {
        	this.position = position;
        }

		@Override
		public boolean onLongClick(View v) {
        	highlightTouchedCard(v, this.position);
        	setPlayerCard(handCards[this.position], this.position);
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
			shadowBuilder.getView().setAlpha(1.0f);
			// The slot number travels as the drag's local state, which both drag listeners read
			// back.
			if (v.startDrag(null, shadowBuilder, this.position, 0)) {
		       	// The card is hidden only if the drag really started, leaving the shadow as the
		       	// only visible copy.
		       	v.setAlpha(0.0f);
			}
			return true;
		}
	}
	
	/**
	 * Respond to drag of card images.
	 */
    protected class HandDragListener implements View.OnDragListener {
    	Context context;
        private int targetPosition;
    	
        public HandDragListener(Context context, int position) {
        	this.context = context;
        	this.targetPosition = position;
        }
        
        @Override
        public boolean onDrag(View targetView, DragEvent event) {

    		try {
        		int action = event.getAction();
            	// Every hand view gets the drag events. The dragged slot comes from the local
            	// state, and this listener's own slot is the drop target.
            	int movingPosition = (Integer) event.getLocalState();
     	         
                switch (action) {
                case DragEvent.ACTION_DROP:
                    // shift the cards between the moving and target positions by one,
                	// then put the moving card in the target position.
                	SequenceCard[] tempCards = handCards.clone();
                	// Works on copies, so reading the old images and cards is not disturbed by the
                	// shifting writes to the live views.
                	ImageView[] tempImageViews = cardImageViews.clone();
                    // keep the moving card and its image
                    Bitmap movingImage = ((BitmapDrawable)tempImageViews[movingPosition].getDrawable()).getBitmap();
                	SequenceCard movingCard = tempCards[movingPosition];
                	// Moving slot 1 to slot 4: slots 1 to 3 take the images and cards from slots 2
                	// to 4, and slot 4 gets the moved card, so A B C D E becomes A C D E B.
                	if (movingPosition < this.targetPosition) {
                		for (int i=movingPosition; i<this.targetPosition; i++) {
                            Bitmap newImage = ((BitmapDrawable)tempImageViews[i+1].getDrawable()).getBitmap();
                    		cardImageViews[i].setImageBitmap(newImage);
                    		tempCards[i] = tempCards[i+1];
                		}
                		// now replace the bitmap and hand card at the target position
                		cardImageViews[this.targetPosition].setImageBitmap(movingImage);
                		tempCards[this.targetPosition] = movingCard;
                	} else if (movingPosition > this.targetPosition) {
                		// Moving slot 4 to slot 1 shifts slots 2 to 4 one place right, so A B C D
                		// E becomes A E B C D.
                		for (int i=movingPosition; i>this.targetPosition; i--) {
                            Bitmap newImage = ((BitmapDrawable)tempImageViews[i-1].getDrawable()).getBitmap();
                    		cardImageViews[i].setImageBitmap(newImage);
                    		tempCards[i] = tempCards[i-1];
                		}
                		// now replace the bitmap and hand card at the target position
                		cardImageViews[this.targetPosition].setImageBitmap(movingImage);
                		tempCards[this.targetPosition] = movingCard;
                	}
                	// The moved card becomes the picked card at its new slot.
                	setPlayerCard(movingCard, this.targetPosition);
                	targetView.setAlpha(1.0f);
        			// The old slot now holds a different card, so it goes back to the dimmed look.
        			if (this.targetPosition != movingPosition) {
        	            cardImageViews[movingPosition].setAlpha(0.7f);
        	        }
                	// saveHand compares the new order with the old handCards, so it must run
                	// before handCards is replaced.
                	saveHand(tempCards);
                	handCards = tempCards.clone();
                	break;
                case DragEvent.ACTION_DRAG_ENDED:
                	// The drag end reaches every listener. Only the dragged card's own view
                	// restores itself, and only when no drop took the card.
                	if (!(event.getResult()) && (this.targetPosition == movingPosition)) {
            			targetView.setAlpha(1.0f);
            		}
                	break;
                default:
                    break;
                }
    		} catch (Exception e) {
			}
            // Returning true keeps this view receiving the later events of the drag, including the
            // drop.
            return true;
        }
    }

	/**
	 * Respond to drag of a card to the play board.
	 */
    protected class BoardDragListener implements View.OnDragListener {
    	Context context;
    	
    	public BoardDragListener(Context context) {
    		this.context = context;
    	}
    	
        @Override
        public boolean onDrag(View v, DragEvent event) {
        	boolean dragEventResult = false;
        	try {
                int movingPosition = (Integer) event.getLocalState();
                // Measured on every drag event, so the bounds follow the current layout of the
                // view.
                measureBoard(v);
                int action = event.getAction();
                switch (action) {
                case DragEvent.ACTION_DROP:
                	// The dragged card becomes visible again on any drop on the board, even one
                	// that is then ignored.
                	cardImageViews[movingPosition].setAlpha(1.0f);
	                if (!enabled) {
	                	break;
	                }
	                float x = event.getX();
	                float y = event.getY();
	                // Drops outside the drawn board area, such as in the margins around it, are
	                // ignored.
	                if (x < boardLeft || x > boardRight || y < boardTop || y > boardBottom) {
	                	break;
	                }
	                selectSpace(x,y);
                	break;
                default:
                    break;
                }
                // true for every event, including the drag start, so the drop is delivered here. A
                // NullPointerException leaves it false.
                dragEventResult = true;
        	} catch (NullPointerException ignore) {
		    }
        	return dragEventResult;
        }
    }

    /**
     * Respond to touch on game board.
     */
    protected class GameBoardDetector implements View.OnTouchListener {
    	static final String logTag = "GameBoardDetector";
        private float downX, downY;
    	
        public GameBoardDetector() {
        }

    	@Override
		public boolean onTouch(View v, MotionEvent event) {
	        // complete starts true, so while the board is disabled every touch is consumed and
	        // ignored.
	        boolean complete = true;
    		if (enabled) {
    			measureBoard(v);
	    		switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	    		    	downX = event.getX();
	                    downY = event.getY();
	                    // Presses in the margin around the board are ignored.
	                    if (downX < boardLeft || downX > boardRight) {
	                    	break;
	                    }
	                    if (downY < boardTop || downY > boardBottom) {
	                    	break;
	                    }
	            		selectSpace(downX,downY);
	                    break;
	                default:
	                    // Actions other than a press return false, leaving them to the view.
	                    complete = false;
	                    break;
	            }
    		}
			return complete;
		}

    }

    /**
     * Do all setup activities
     */
    class GameSetup extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * The listeners, preference, hand array, receivers and sizes are set here on a pool
		 * thread. The action bar and loaders wait for onPostExecute on the UI thread.
		 */
		@Override
		protected Boolean doInBackground(Integer...params) {
			// set listeners now that the ImageView is created
		    gameBoardImage.setOnTouchListener(new GameBoardDetector());
	        gameBoardImage.setOnDragListener(new BoardDragListener(GameBoardActivity.this));
	        soundsOn = prefs.getBoolean("soundsPreference", true);
			// A new empty hand array makes the next hand load count every slot as changed and
			// redraw all cards.
			handCards = new SequenceCard[thisGameMaxHandSize];
		    registerReceivers();
		    // setSizes needs the board and chip bitmaps that setupDisplay decoded in
		    // onLoginCreate.
		    setSizes();
            // Allows the your-move sound again for this load.
            playedYourMoveSound = false;
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean complete) {
	        // Display game ID in action bar
	        getActionBar().setSubtitle("Playing " + gameWith + " #" + gameId);
	        // Until content provider is called, display this text
	        getActionBar().setTitle("Retrieving game...");
	        
	        // At start, all alphas are 0.7
	        int p;
	        // Every slot starts dimmed and gets its own touch, long-click and drag listeners, each
	        // bound to its slot number.
	        for (p=0; p<thisGameMaxHandSize; p++) {
	        	cardImageViews[p].setAlpha(0.7f);
	            cardImageViews[p].setOnTouchListener(new HandTouchDetector(p));
	            cardImageViews[p].setOnLongClickListener(new HandLongClickDetector(p));
	            cardImageViews[p].setOnDragListener(new HandDragListener(GameBoardActivity.this, p));
	        }

	        // Cards stay hidden until HandViewer shows the loaded hand.
	        for (p=0; p<thisGameMaxHandSize; p++) {
                cardImageViews[p].setVisibility(View.INVISIBLE);
	        }
			// For a local active game in mid-sync only the title changes, since the branch below
			// sends nothing for local games.
			if (isLocalGame && currentStatus.equals(GameStatus.ACTIVE) && SequenceApplication.getInstance().isUpdateInProgress()) {
				// Sync in progress
    			String moveString = "Sync in progress.";
                setHeadings(moveString);
			}

			// A pending game, or an active game with a sync under way, asks the server first
			// instead of reading the local store; otherwise the loaders start at once. A local
			// game in this case starts neither.
			if ((currentStatus.equals(GameStatus.ACTIVE) && SequenceApplication.getInstance().isUpdateInProgress())
    				|| currentStatus.equals(GameStatus.PENDING)) {
				// check for status update in the background
				if (!isLocalGame) {
					Intent postIntent = new Intent(getApplicationContext() , SequenceApplication.postServiceClass);
					String moveString;
	                if (currentStatus.equals(GameStatus.PENDING)) {
	    				// For games just accepted, start a thread to load activate game
	    				moveString = "Loading new game.";
	                    postIntent.putExtra("proposed_messages", new Object[]{"AcceptInviteMobile", gameId});
	                } else {
	    				moveString = "Sync in progress.";
	                    postIntent.putExtra("proposed_messages", new Object[]{"GameUpdateMobile", gameId, currentStatus});
	                }
	                postIntent.putExtra("receiver", postResultReceiver);
	                // Without a connection the request is not sent, and the title says so.
	                if (SequenceApplication.getInstance().isConnected()) {
	    				setHeadings(moveString);
	                    try {
	                        startService(postIntent);
	                    } catch (Exception ignore) {
	                    }
	                } else {
	    		        getActionBar().setTitle(getString(R.string.messageNoNetwork));
	                }
				}
			} else {
				// Start content provider loaders
	            gameLoadAttempts = 0;
	            // Counters are reset before each restart, so a fresh run gets its full set of
	            // retries.
	            loaderManager.restartLoader(GAME_LOADER_ID, null, GameBoardActivity.this);
	            gameListLoadAttempts = 0;
	            loaderManager.restartLoader(GAMELIST_LOADER_ID, null, GameBoardActivity.this);
	            // Only active games have a hand to show.
	            if (currentStatus.equals(GameStatus.ACTIVE)) {
	                loaderManager.restartLoader(HAND_LOADER_ID, null, GameBoardActivity.this);
				}				        
	        }

			if (!isLocalGame) {
		        String networkService = Context.CONNECTIVITY_SERVICE;
		        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(networkService);
		        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		        boolean isConnected = false;
		        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
		    		isConnected = true;
		        }
			    if (isConnected) {
					// Starts the 15-second poll at once; the task reposts itself after each run.
					mHandler.post(timerTask);
		        }
			}
	    }
		
    }

	class ChipsPainter extends AsyncTask<Integer, Integer, Boolean> {

        Context context;

		ChipsPainter(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			// Paints off the UI thread. Any exception is dropped, and onPostExecute still shows
			// the board.
			try {
                // Now paint 'em.
                paintExistingChips();
            } catch (Exception ignore) {
            }
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			try {
	            // Finally, show the board.
	            showDisplay();

				// An ended game stays disabled, its refresh item is turned off and the title names
				// the winner.
				if (currentStatus.equals(GameStatus.FINISHED) || currentStatus.equals(GameStatus.ARCHIVED)) {
		            setBoardEnabled(false);
		            try {
		                mRefreshMenuItem.setEnabled(false);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		            // teams are 1 (blue), 2 (green) and 3 (red)
		            int winningTeam = 0;
		            // The first team with no sequences still needed is the winner; if there is
		            // none, the title says "No team".
		            for (int i=1; i<=3; i++) {
		                if (sequencesNeeded[i] == 0) {
		                    winningTeam = i;
		                    break;
		                }
		            }
		            String teamName;
		            switch (winningTeam) {
		                case SequenceApplication.RED_TEAM:
		                    teamName = "Red";
		                    break;
		                case SequenceApplication.GREEN_TEAM:
		                    teamName = "Green";
		                    // In a local game, green is labelled as the computer and blue as the
		                    // player.
		                    if (isLocalGame) {
		                    	teamName = "The computer";
		                    }
		                    break;
		                case SequenceApplication.BLUE_TEAM:
		                    teamName = "Blue";
		                    if (isLocalGame) {
		                    	teamName = "You";
		                    }
		                    break;
		                default:
		                    teamName = "No team";
		                    break;
		            }

		            String moveString = getString(R.string.messageGameOver1) + "  " + teamName + " " + getString(R.string.messageGameOver2);
		            setHeadings(moveString);

		            // justFinished is set only by the update receiver when a live game turns
		            // finished, so this dialog appears right after the end and is then cleared.
		            if (justFinished) {
						// Notify user that the game has been finished.
        	    		builder = new AlertDialog.Builder(context);
						builder.setMessage(moveString + "  " + getString(R.string.messageGameOver3) + " " + gameWith + " ?")
						    .setPositiveButton("Yes", finishedOnClickListener)
						    .setNegativeButton("No", finishedOnClickListener)
						    .setCancelable(false);
						dialog = builder.create();
						if (!isFinishing()) {
						    dialog.show();
						}
		                justFinished = false;
		            }
		        } else {
		            // userId is parsed as an int for the comparison with nextToPlay.
		            if (nextToPlay == Integer.parseInt(userId)) {
		                isMyMove = true;
		        		// Only an active game can be played; a pending game on the user's turn
		        		// stays disabled.
		        		if (gameStatusString.equals("ACTIVE")) {
		        			chipsLoaded = true;
		        			// The first half of the join: for a local game still loading its blob,
		        			// the COMPUTER_GAME handler enables the board later.
		        			if (gameDataLoaded) {
			        			setBoardEnabled(true);
		        			}
		                    // Draw is offered only while it is not the user's move.
		                    setDrawEnabled(false);
		        		} else {
		        			enabled = false;
		        		}
		                // Plays once per turn, since playedYourMoveSound is reset only in makeMove
		                // and GameSetup.
		                if (!isFinishing() && soundsOn && !playedYourMoveSound) {
		                	try {
		                        SequenceApplication.getInstance().playSound(SequenceApplication.getInstance().newMoveTone, 2.0f, 2.0f, 0, 0, 1.0f);
		                        playedYourMoveSound = true;
		                    } catch (Exception e) {
		                		e.printStackTrace();
		                    }
		                }
		            } else {
		                setBoardEnabled(false);
		                setDrawEnabled(true);
		                isMyMove = false;
		            }
		            String moveString;
		            if (isMyMove) {
		                moveString = "Your move.";
		            } else {
                        if (isLocalGame) {
                        	moveString = getString(R.string.messageComputerMoving);
                        } else {
                        	moveString = "Their move.";
                        }
		            }
		            setHeadings(moveString);
		        }
			} catch (Exception ignore) {
			}
		}


	}
	
	/**
	 * Swap a dead card in a local game, save the game and post the updated game summary.
	 */
	class DeadCardHandler extends AsyncTask<Integer, Integer, Boolean> {

        private ComputerGame computerGame;
        private ActivePlayer thisPlayer;
		
        public DeadCardHandler(ActivePlayer thisPlayer, ComputerGame computerGame) {
        	this.thisPlayer = thisPlayer;
			this.computerGame = computerGame;
		}

		@Override
		protected Boolean doInBackground(Integer...positions) {

			// Swaps the card at the given slot and saves the game, then sends the summary to the
			// post service, which reports back through postResultReceiver.
			int position = positions[0];
			this.computerGame.deadCardSwap(thisPlayer, position);
	        ComputerGameData.saveLocalGame(GameBoardActivity.this, computerGame);
	        GameSummary gameSummary = computerGame.getGameSummary();

	        // A finished game's summary goes out without the hand.
	        if (computerGame.getGameStatus() != GameStatus.FINISHED) {
	        	gameSummary.setHand(thisPlayer.getHand());
	        }
            Intent postIntent = new Intent(GameBoardActivity.this, SequenceApplication.postServiceClass);
            // withcomputer marks the message as a local-game summary rather than a server command
            // array.
            postIntent.putExtra("withcomputer", true);
            postIntent.putExtra("proposed_messages", gameSummary);
            postIntent.putExtra("receiver", postResultReceiver);
            try {
            	startService(postIntent);
            } catch (Exception ignore) {
            }
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean deadCardSwapComplete) {
		}
		
	}

    public class HandViewer extends AsyncTask<Integer, Integer, Boolean> {

        Context context;
		Integer handSize;
	    int value, suit, instance, column;
	    SequenceCard card;

		public HandViewer(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Integer... handCounts) {
			// Builds one bitmap per card in slots 0 to handSize - 1 on a pool thread. A failure
			// stops the loop and leaves the remaining entries null.
			this.handSize = handCounts[0];
		    // Replaces the shared cardImages array, which recycleImages later walks.
		    cardImages = new Bitmap[this.handSize];
			try {
		    	for (int p=0; p<this.handSize; p++) {
		    		cardImages[p] = new CardImage(this.context, handCards[p], baseImage, displayMetrics).getCardImage();
		    	}
			} catch (Exception ignore) {
			}

	        // The new-hand sound plays whenever the hand images are rebuilt, including after a
	        // view toggle.
	        playNewHandSound();
		    return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			try {
	        int p;
	        // turn off all hand card views.
	        for (p=0; p<thisGameMaxHandSize; p++) {
	    		cardImageViews[p].setVisibility(View.INVISIBLE);
	        }
		    // show the new ones
		    for (p=0; p<this.handSize; p++) {
	        	cardImageViews[p].setImageBitmap(cardImages[p]);
		        cardImageViews[p].setVisibility(View.VISIBLE);
		    }
	    } catch (Exception e) {
			e.printStackTrace();
		}

    }

	}

	protected void highlightTouchedCard(View v, int position) {
    	// Dims every other slot and brightens the touched view.
    	for (int p=0; p < position; p++) {
	    	cardImageViews[p].setAlpha(0.7f);
		}
    	v.setAlpha(1.0f);
    	for (int p=position+1; p < thisGameMaxHandSize; p++) {
	    	cardImageViews[p].setAlpha(0.7f);
    	}

	}

	/**
	 * Redraw the board: highlight the last move, then draw the chips and the sequence lines.
	 */
	private void paintExistingChips() {

		int col = lastMove[0];
		// With 80-wide, 100-high cells, a last move at column 3, row 2 highlights the rounded
		// rectangle from (241, 201) to (318, 298), one pixel inside the cell on the top and left
		// and two on the right and bottom.
		int row = lastMove[1];

        // A fresh board is decoded on every repaint, so chips and lines drawn earlier never
        // linger. This also runs from ChipsPainter on a pool thread.
        board = getCleanBoard();
		canvas = new Canvas(board);

		// Set up the paint.
		Paint paint = new Paint();
		// A half-transparent yellow fill for the last-move cell: alpha 127 out of 255.
		paint.setARGB(127, 255, 255, 0);
		paint.setStyle(Paint.Style.FILL);

        // highlight last play with translucent yellow background
		canvas.drawRoundRect(
				new RectF(cardWidth * col + 1, cardHeight * row + 1, cardWidth * col + cardWidth - 2, cardHeight * row + cardHeight - 2), radiusX, radiusY, paint);

		// restore the paint
		paint.setAlpha(255);
		// Opaque again for the chips, with bitmap filtering on.
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        // Now place the chip on this space.
        col = 0;
        // Walks chips column by column, so col and row follow the [column][row] layout. For cell
        // (3, 2), with 80 by 100 cells and offsets 15 and 25, the chip is drawn at (255, 225).
        for (int[] chipCol:chips) {
            row = 0;
            for (int chipColor:chipCol) {
                if (chipColor == SequenceApplication.RED_TEAM) {
                    canvas.drawBitmap(chipRed, cardWidth * col + chipOffsetW, cardHeight * row + chipOffsetH, paint);
                } else if (chipColor == SequenceApplication.BLUE_TEAM) {
                    canvas.drawBitmap(chipBlue, cardWidth * col + chipOffsetW, cardHeight * row + chipOffsetH, paint);
                } else if (chipColor == SequenceApplication.GREEN_TEAM) {
                    canvas.drawBitmap(chipGreen, cardWidth * col + chipOffsetW, cardHeight * row + chipOffsetH, paint);
                }
                row += 1;
            }
            col += 1;
        }

    	// now highlight sequences
        // use anti-aliasing while the board is enabled
        paint.setAntiAlias(enabled);
        // Lines are drawn as round-capped strokes a tenth of a cell wide.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(cardWidth/10);
        for (int[] sequenceLine:sequenceLines) {
        	// A line takes the colour of the chip at its start cell. When that cell holds no chip,
        	// the chip at the end cell decides. When neither is a team, the colour left from the
        	// previous line is kept.
        	if (chips[sequenceLine[0]][sequenceLine[1] ] == 0) {
	            if (chips[sequenceLine[2] ][sequenceLine[3] ] == SequenceApplication.RED_TEAM) {
	            	paint.setColor(0xffff0000);
	            } else if (chips[sequenceLine[2] ][sequenceLine[3] ] == SequenceApplication.BLUE_TEAM) {
	            	paint.setColor(0xff0000ff);
	            } else if (chips[sequenceLine[2] ][sequenceLine[3] ] == SequenceApplication.GREEN_TEAM) {
	            	paint.setColor(0xff00ff00);
	            }
        	} else if (chips[sequenceLine[0]][sequenceLine[1] ] == SequenceApplication.RED_TEAM) {
	        	paint.setColor(0xffff0000);
        	} else if (chips[sequenceLine[0]][sequenceLine[1] ] == SequenceApplication.BLUE_TEAM) {
	        	paint.setColor(0xff0000ff);
        	} else if (chips[sequenceLine[0]][sequenceLine[1] ] == SequenceApplication.GREEN_TEAM) {
	        	paint.setColor(0xff00ff00);
        	}
            // Joins cell centres. With 80-wide cells, column 2 maps to x = 2 * 80 + 40 = 200.
            canvas.drawLine((sequenceLine[0] * cardWidth + cardWidth/2), (sequenceLine[1] * cardHeight + cardHeight/2)
        		,(sequenceLine[2] * cardWidth + cardWidth/2), (sequenceLine[3] * cardHeight + cardHeight/2), paint);
        }

		// The sequence sound plays at most once for each broadcast that set isNewSequence.
		if (isNewSequence) {
            if (soundsOn) {
                try {
                    SequenceApplication.getInstance().playSound(SequenceApplication.getInstance().sequenceTone, 1.0f, 1.0f, 0, 0, 1.0f);
                } catch (Exception e) {
            		e.printStackTrace();
                }
            }
            isNewSequence = false;
        }
	}

    protected Bitmap getCleanBoard() {
        // begin with a copy of the board with no paint
        options.inMutable = true;
        // Decoded as mutable so Canvas can draw on it. The other decode settings come from
        // setupDisplay, which must have run first.
        return BitmapFactory.decodeResource(getResources(), boardImageSource, options);
    }

	protected void setPlayerCard(SequenceCard card, int position) {
		playerCard = card;
		playerCardPosition = position;
	}
	
    /**
     * This method is called to make the move the player selected, once a player card and a space on the board have been selected. 
     */
    private void makeMove() {

		// build the action bar text
        String moveString;
        if (isLocalGame) {
        	moveString = getString(R.string.messageMoving);
        } else {
        	moveString = getString(R.string.messageSending);
        }
    	setHeadings(moveString);

    	// now hide the played card and reset its alpha
        try {
        	// The played slot is hidden until the reloaded hand fills it.
        	cardImageViews[playerCardPosition].setVisibility(View.INVISIBLE);
        	cardImageViews[playerCardPosition].setAlpha(0.7f);
        } catch (Exception ignore) {
        }
        
        // Draw becomes available once the move is on its way.
        setDrawEnabled(true);
        
    	// Built from the still-picked slot; the pick is cleared only at the end of this method.
    	SequenceMove thisMove = new SequenceMove(gameId, chipPlaced, lastPlayAt, playerCardPosition);

        if (isLocalGame) {
        	// A local move goes to the saved computer game, which reports back through
        	// postResultReceiver.
        	computerGame.playLocalMove(userId, this.thisPlayer, this, postResultReceiver, thisMove);
        } else {
            Intent postIntent = new Intent(getApplicationContext() , SequenceApplication.postServiceClass);
            sendDataCollection(postIntent);

            // A fresh intent is used, since sendDataCollection has already put its own message on
            // the first one and started it.
            postIntent = new Intent(getApplicationContext(), SequenceApplication.postServiceClass);
            postIntent.putExtra("proposed_messages", thisMove);
            postIntent.putExtra("receiver", postResultReceiver);
            // Lets the next your-move sound play.
            playedYourMoveSound = false;
            try {
                startService(postIntent);
            } catch (Exception ignore) {
            }
        }

	    // Now display the progress indicator to let user know the move is being made
	    this.showLoadingIndicator(true);

	    // and remove player card here:
	    setPlayerCard(null, -1);

    }

	protected void saveHand(SequenceCard[] currentHand) {

		// see if currentHand is same as handCards
		boolean cardsChanged = false;
		// Only positions where both hands hold a card are compared, so a null never counts as a
		// change.
		for (int p=0; p<currentHand.length; p++) {
			if (currentHand[p] != null && this.handCards[p] != null
				&& (currentHand[p].getSuit() != this.handCards[p].getSuit()
					|| currentHand[p].getValue() != this.handCards[p].getValue()
					|| currentHand[p].getInstance() != this.handCards[p].getInstance())) {
				cardsChanged = true;
				break;
			}
		}
		
		// if change then write hand to content provider
		if (cardsChanged) {
			newHand = new Hand();

		    // The whole hand is deleted and inserted again in the new order rather than updated in
		    // place.
		    String where = "gameid=" + gameId;
		    getContentResolver().delete(HandProvider.CONTENT_URI, where, null);
		    
			for (int p=0; p<currentHand.length; p++) {
				// A null card throws while its values are read and is skipped.
				try {
					newHand.addCard(currentHand[p]);
					ContentValues values = new ContentValues();
					values.put("gameid", gameId);
					values.put("position", p);
					values.put("value", currentHand[p].getValue());
					values.put("suit", currentHand[p].getSuit());
					values.put("instance", currentHand[p].getInstance());
					getContentResolver().insert(HandProvider.CONTENT_URI, values);
				} catch (Exception ignore) {
				}
			}
            if (isLocalGame) {
                // save local game locally
    			thisPlayer.setHand(newHand);
    	        ComputerGameData.saveLocalGame(this, computerGame);
        	} else {
           		// send to server
				Intent postIntent = new Intent(getApplicationContext() , SequenceApplication.postServiceClass);
	            // The server gets the reordered Hand and the game id, with no receiver attached.
	            postIntent.putExtra("proposed_messages", new Object[]{newHand, gameId});
				try {
				    startService(postIntent);
				} catch (Exception ignore) {
				}
           	}
		}
	}

    private void postInviteUser() {
    	// User just confirmed they want to post
        setHeadings("Invited " + gameWith + ".");
    	// A local rematch calls postPlayComputer and then shows the starting dialog. A remote one
    	// invites the same opponent through the base class.
    	if (this.isLocalGame) {
    	    postPlayComputer();
    	    try {
    	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	        // Build the dialog box and display it
    	        builder.setMessage(getString(R.string.messageComputerGameStarting))
    	        	.setPositiveButton("OK", computerGameStartingOnClickListener)
    	        	.show();
    	    } catch (Exception ignore) {
    	    }
    	} else {
    		super.postInviteUser(gameWithId, false);
    	}
    }

    /**
     * Receive results of server messages.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
	    // Replies that arrive while the screen is finishing are ignored.
	    if (!isFinishing()) {
        	super.onReceiveResult(resultCode, resultData);
            // On any failure other than a missing game, the state changed before sending is put
            // back.
            if (resultCode != Client.SEND_SUCCESS) {
                if (resultCode == Client.RECEIVE_ERROR_GAME_NOT_FOUND) {
                    // the game no longer exists
    				builder = new AlertDialog.Builder(this);
    				builder.setMessage(getString(R.string.messageGameDeleted))
    					.setPositiveButton("OK", deletedOnClickListener)
    				    .setCancelable(false);
    				dialog = builder.create();
    				if (!isFinishing()) {
    				    dialog.show();
    				}
    				return;
                }
            	// save drawmanual and deadcard in database and reload game with and without hand cards
                ContentValues values = new ContentValues();
				// Writes the in-memory drawManual and deadCardEnabled back, undoing the zeros that
				// Draw and Dead wrote before sending.
				if (drawManual) {
				    values.put("drawmanual", 1);
				} else {
				    values.put("drawmanual", 0);
				}
	            Uri updateUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + gameId);
	            getContentResolver().update(updateUri, values, null, null);

		        values = new ContentValues();
				if (deadCardEnabled) {
		            values.put("deadcard", 1);
				} else {
				    values.put("deadcard", 0);
				}
	            updateUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + gameId);
	            getContentResolver().update(updateUri, values, null, null);
				try {
	            	// The game record is read again, so the screen matches the store.
	            	loaderManager.restartLoader(GAME_LOADER_ID, null, thisActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				int p = 0;
				try {
   	        	    // All card views are shown again, including a slot hidden by makeMove. The
   	        	    // picked card, if any, stays bright.
   	        	    while (p < cardImageViews.length) {
		                cardImageViews[p].setVisibility(View.VISIBLE);
			            if (p == this.playerCardPosition) {
			            	cardImageViews[p].setAlpha(1.0f);
			            } else {
			            	cardImageViews[p].setAlpha(0.7f);
			            }
			            p++;
				    }
				} catch (Exception ignore) {
				}
            		String moveString = "";
            		if (currentStatus.equals(GameStatus.PENDING)) {
            			// Set headings
            			moveString = "Activation failed. Press Refresh.";
            		}
            		setHeadings(moveString);
                	
                // An active game's hand is read again to replace cards dimmed or hidden by the
                // failed action.
                if (currentStatus.equals(GameStatus.ACTIVE)) {
					try {
						loaderManager.restartLoader(HAND_LOADER_ID, null, thisActivity);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }
            // Ends the spinner after every reply, success or not.
            showLoadingIndicator(false);
        }
    }


    @Override
	protected void onDestroy() {
		super.onDestroy();
        try {
    		menuBlinker.cancel(true);
    		menuBlinker = null;
    	} catch (Exception ignore){}
		// Bitmaps are recycled and the view tree unbound before the fields are nulled.
		recycleImages();
        unbindDrawables(findViewById(R.id.linearLayout1));
        destroyObjects();
	}
    
    protected void destroyObjects() {
        // Nulling these drops the references held by the activity once it is destroyed.
        thisActivity = null;
        canvas = null;
        cardImageViews = null;
        handCards = null;
        updateReceiver = null;
    }

    /**
     * Each bitmap is recycled in its own try, so one that is null or fails does not stop the rest.
     */
    protected void recycleImages() {
    	gameBoardImage = null;
    	try {
        	board.recycle();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	try {
        	baseImage.recycle();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	try {
        	chipRed.recycle();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	try {
        	chipBlue.recycle();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	try {
        	chipGreen.recycle();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		try {
			for (Bitmap cardImage : cardImages) {
	            cardImage.recycle();
	    	}
		} catch (Exception ignore) {
		}
    }

    /**
     * Walks the view tree depth first, detaching background drawable callbacks so the drawables no
     * longer point back to views, then removes the children of each group.
     */
    protected void unbindDrawables(View view) {
        // No layout when the screen closed before it was set (e.g. sent to login).
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Returns six figures in MiB (bytes divided by 1048576): native allocated, native size and
     * native free, then Java total, max and free. For example, 50331648 bytes gives 48.0.
     */
    public Double[] getHeap() {
        Double[] heapSizes = new Double[6];
        Double nheaptotal = Double.valueOf(Debug.getNativeHeapAllocatedSize()) / Double.valueOf(1048576.0);
        Double nheapsize = Double.valueOf(Debug.getNativeHeapSize()) / 1048576.0;
        Double nheapfree = Double.valueOf(Debug.getNativeHeapFreeSize()) / 1048576.0;
        Double heaptotal = Double.valueOf(Runtime.getRuntime().totalMemory() / 1048576.0);
        Double heapsize = Double.valueOf(Runtime.getRuntime().maxMemory() / 1048576.0);
        Double heapfree = Double.valueOf(Runtime.getRuntime().freeMemory() / 1048576.0);
        
        heapSizes[0] = nheaptotal;
        heapSizes[1] = nheapsize;
        heapSizes[2] = nheapfree;
        heapSizes[3] = heaptotal;
        heapSizes[4] = heapsize;
        heapSizes[5] = heapfree;
        return heapSizes;
    }
    
    /**
     * Sends device and memory details together with the app version code. If the version lookup
     * fails, 0 is sent.
     */
    protected void sendDataCollection(Intent postIntent) {
		// send data collection intent
        int versionCode = 0;
		try {
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        Double[] heapSizes = this.getHeap();
        
        String attributes = "User App Data:";
        attributes += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        attributes += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
        attributes += "\n Device: " + android.os.Build.DEVICE;
        attributes += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

        // Sends Java total, free and max heap, in that order, taken from indexes 3, 5 and 4.
        postIntent.putExtra("proposed_messages", new Object[]{"DataCollection", heapSizes[3], heapSizes[5], heapSizes[4], attributes, versionCode});
        try {
            this.startService(postIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * While showing, refresh is disabled and replaced by the progress view, so it cannot be
     * pressed twice.
     */
    public void showLoadingIndicator(boolean show) {
        if (show) {
        	mRefreshMenuItem.setEnabled(false);
            mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
    		mRefreshMenuItem.setActionView(null);
        	mRefreshMenuItem.setEnabled(true);
        }
    }

    /*
     * Display parameters
     * 
     */
    protected void setupDisplay() {
        // measureDisplay must run first, since the size branch and the decode density both use its
        // results.
        measureDisplay();
		// Screens at least 800 by 1000 get the full images, those at least 600 by 600 get the
		// medium ones, and anything smaller gets the small board with the smaller chips.
		if (width >= SMALL_SCREEN_WIDTH && height >= SMALL_SCREEN_HEIGHT) {
		    if (width >= LARGE_SCREEN_WIDTH && height >= LARGE_SCREEN_HEIGHT) {
		    	// resize to /full size/ or /full easy size/
		        if (easyViewEnabled) {
		        	cardImageSource = R.drawable.cards_easy;
		        	boardImageSource = R.drawable.sequence_board_full_easy;
		        } else {
		        	cardImageSource = R.drawable.cards;
		        	boardImageSource = R.drawable.sequence_board_full;
		        }
		    	chipRedSource = R.drawable.poker_chip_red50;
		    	chipGreenSource = R.drawable.poker_chip_green50;
		    	chipBlueSource = R.drawable.poker_chip_blue50;
		    	smallCardShift = 0;
		    } else {
		    	// resize to /medium size/ or /medium easy size/
		        if (easyViewEnabled) {
		        	cardImageSource = R.drawable.cards_medium_easy;
		        	boardImageSource = R.drawable.sequence_board_medium_easy;
		        } else {
		        	cardImageSource = R.drawable.cards_medium;
		        	boardImageSource = R.drawable.sequence_board_medium;
		        }
		    	chipRedSource = R.drawable.poker_chip_red50;
		    	chipGreenSource = R.drawable.poker_chip_green50;
		    	chipBlueSource = R.drawable.poker_chip_blue50;
		    	smallCardShift = 0;
		    }
		} else {
			// small screens
	    	cardImageSource = R.drawable.cards_small;
	    	boardImageSource = R.drawable.sequence_board_small;
	    	chipRedSource = R.drawable.poker_chip_red25;
	    	chipGreenSource = R.drawable.poker_chip_green25;
	    	chipBlueSource = R.drawable.poker_chip_blue25;
	    	smallCardShift = 0;
		}

        // This first decode uses inJustDecodeBounds, so it only reads the board's size into
        // options and returns no bitmap.
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), boardImageSource, options);
        options.inDensity = displayMetrics.densityDpi;
        options.inTargetDensity = 0;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // getCleanBoard decodes the board as a mutable ARGB_8888 bitmap using the settings just
        // made.
        board = getCleanBoard();

        // Now set up the options for the graphics we load.
        options.inMutable = false;
        options.inDensity = 0;
        options.inScaled = false;
        options.inTargetDensity = displayMetrics.densityDpi;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        chipRed = BitmapFactory.decodeResource(getResources(), chipRedSource, options);
        chipBlue = BitmapFactory.decodeResource(getResources(), chipBlueSource, options);
        chipGreen = BitmapFactory.decodeResource(getResources(), chipGreenSource, options);
        baseImage = BitmapFactory.decodeResource(getResources(), cardImageSource, options);		
    }

    protected void measureDisplay() {
    	display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        width = size.x;
        height = size.y;
    }

    protected void setSizes() {
        // set sizes
        cardWidth = board.getWidth() / 10;
        cardHeight = board.getHeight() / 10;
        chipSize = chipRed.getWidth();
        chipOffsetW = (cardWidth - chipSize) / 2;
        chipOffsetH = (cardHeight - chipSize) / 2 + smallCardShift;
        radiusX = cardHeight / 10;
        radiusY = radiusX;
    }
    
    protected void setCardImageViews() {
    	// Wires exactly seven views, matching MAX_HAND_SIZE.
    	cardImageViews[0] = findViewById(R.id.imageViewCard0);
    	cardImageViews[1] = findViewById(R.id.imageViewCard1);
    	cardImageViews[2] = findViewById(R.id.imageViewCard2);
    	cardImageViews[3] = findViewById(R.id.imageViewCard3);
    	cardImageViews[4] = findViewById(R.id.imageViewCard4);
    	cardImageViews[5] = findViewById(R.id.imageViewCard5);
    	cardImageViews[6] = findViewById(R.id.imageViewCard6);
    }
    
	private void updateViewInPreferences() {			
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(VIEW_KEY, easyViewEnabled);  // easy view
		// apply writes the preference in the background without blocking the UI thread.
		editor.apply();
	}

	/**
	 * Reload the board display.<br>
	 */
	protected void reloadDisplay() {
		// Rebuilds the bitmaps at the new size, repaints chips and lines, and redraws the hand
		// only for active games.
		this.setupDisplay();
		this.setSizes();
		paintExistingChips();
		showDisplay();
		if (currentStatus.equals(GameStatus.ACTIVE)) {
		   	new HandViewer(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, handSize);
		}
	}

	protected void showDisplay() {
        // draw board image on screen image view
       	gameBoardImage.setImageBitmap(board);
	}

	/**
	 * Play a sound when a new hand of cards is drawn.
	 */
	protected void playNewHandSound() {
        // Called from HandViewer on a pool thread; a failure only prints a stack trace.
        if (soundsOn) {
            try {
                SequenceApplication.getInstance().playSound(SequenceApplication.getInstance().newHandTone, 1.0f, 1.0f, 0, 0, 1.0f);
            } catch (Exception e) {
        		e.printStackTrace();
            }
        }
	}

	/**
	 * Receive game update broadcasts and reload this game's data.
	 *
	 */
	class GameUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
    
	    	// While lockViews is set, update broadcasts cause no reload.
	    	if (!lockViews) {

	            int broadcastGameId = intent.getIntExtra("gameId", -1);

                intent.getIntExtra("nextToPlay", -1);

	            String broadcastStatus = intent.getStringExtra("gameStatus");
	            isNewSequence = intent.getBooleanExtra("isNewSequence", false);
	
	            // Updates for other games are ignored here.
	            if (broadcastGameId == gameId) {
                    onResumed = false;
                    // Only a change from a live status to FINISHED sets justFinished, so
                    // revisiting an already finished game shows no dialog.
                    if ((currentStatus.equals(GameStatus.ACTIVE) || currentStatus.equals(GameStatus.PENDING))
                    			&& broadcastStatus.equals("FINISHED")) {
                        justFinished = true;
                    }
                    // Each loader's counter is reset before its restart, so the update gets a full
                    // set of retries.
                    gameLoadAttempts = 0;
                    loaderManager.restartLoader(GAME_LOADER_ID, null, thisActivity);
                    gameListLoadAttempts = 0;
                    loaderManager.restartLoader(GAMELIST_LOADER_ID, null, GameBoardActivity.this);
                    handLoadAttempts = 0;
                    loaderManager.restartLoader(HAND_LOADER_ID, null, thisActivity);
	            }
	    	}
        }
    }

	class ChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	// Starts a blink chain that swaps the chat icon and the new-chat icon every 1500 ms.
	    	keepBlinking = true;
	        menuBlinker = new MenuBlinker();
	        menuBlinker.execute(R.id.itemChat, R.drawable.chat, R.drawable.chatnew, 1500);
		}
    }

	public class MenuBlinker extends AsyncTask<Integer, Integer, Boolean> {

		int menuItem;
		int oldIcon, newIcon, speed;
		long speedLong;

		@Override
		protected Boolean doInBackground(Integer... animationSpec) {
			// The four integers are the menu item id, the two icons and the step in milliseconds.
			// The task only sleeps; onPostExecute does the swap on the UI thread.
			menuItem = animationSpec[0];
			oldIcon = animationSpec[1];
			newIcon = animationSpec[2];
			speed = animationSpec[3];
	        speedLong = speed;
	        try {
	            Thread.sleep(speed);
	        } catch (InterruptedException e) {
	        }
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean complete) {
			if (keepBlinking) {
				// Shows the second icon and starts the next task with the icons swapped, so the
				// icon alternates at each step.
				menu.findItem(menuItem).setIcon(newIcon);
				new MenuBlinker().execute(menuItem, newIcon, oldIcon, speed);
			} else {
				// Leaves the plain chat icon once blinking stops.
				menu.findItem(menuItem).setIcon(R.drawable.chat);
			}
        }

	}
	
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
         		// Low battery stops the poll.
         		mHandler.removeCallbacks(timerTask);
            } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                String service = Context.CONNECTIVITY_SERVICE;
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(service);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
         	    if (isConnected && !isLocalGame) {
         	    	// When the battery recovers, polling resumes after 15 seconds, for connected
         	    	// remote games only.
         	    	mHandler.postDelayed(timerTask, 15000);
                }
            }
        }
    }

    protected class NetworkReceiver extends BroadcastReceiver {

        protected SequenceApplication sequence;
        
        /**
         * Receives a network connectivity on/off message.
         * 
         * @see android.content.BroadcastReceiver#onReceive(Context, Intent)
        */
         @Override
         public void onReceive(Context context, Intent intent) {
        	if (!isLocalGame) {
                sequence = SequenceApplication.getInstance();
                // EXTRA_NO_CONNECTIVITY is true when the device has lost all network connectivity.
                boolean isNetworkDown = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (isNetworkDown) {
            		// stop polling while offline
    	         	mHandler.removeCallbacks(timerTask);
                } else {
            		// network is back, so resume polling
    	         	mHandler.postDelayed(timerTask, 15000);
                }
        	}
         }
    }
    
    protected DialogInterface.OnClickListener canceledOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	// Yes closes the screen for a canceled game.
            	finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener deletedOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
	            // Removes the local record of the deleted game, then closes the screen.
	            Uri updateUri = Uri.parse(StatusProvider.CONTENT_URI + "/" + thisActivity.gameId);
	            getContentResolver().delete(updateUri, null, null);
            	finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener endListOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	// Goes home unless the user still has a move to make in an active or pending game;
            	// in that case the dialog just closes.
            	if (!isMyMove ||
            			!(GameStatus.ACTIVE.equals(currentStatus) || GameStatus.PENDING.equals(currentStatus))) {
		            startActivity(homeIntent);
		            finish();
            	}
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener finishedOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                // Yes button clicked
                postInviteUser();
    			Toast.makeText(getApplication(), "Game started.  Waiting for opponent to accept", Toast.LENGTH_LONG).show();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener reloadOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	// Each reload listener registers the receivers dropped before its dialog, resets
            	// its counter and restarts its loader; No closes the screen.
            	registerReceivers();
                gameLoadAttempts = 0;
                loaderManager.restartLoader(GAME_LOADER_ID, null, thisActivity);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
        	    finish();
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener reloadHandOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	registerReceivers();
            	handLoadAttempts = 0;
                loaderManager.restartLoader(HAND_LOADER_ID, null, thisActivity);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
        	    finish();
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener reloadChipOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	registerReceivers();
                chipLoadAttempts = 0;
                loaderManager.restartLoader(CHIP_LOADER_ID, null, thisActivity);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
        	    finish();
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener reloadLineOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	registerReceivers();
                lineLoadAttempts = 0;
                loaderManager.restartLoader(LINES_LOADER_ID, null, thisActivity);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
        	    finish();
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener reloadListOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	registerReceivers();
            	gameListLoadAttempts = 0;
                loaderManager.restartLoader(GAMELIST_LOADER_ID, null, thisActivity);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
        	    finish();
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener confirmPassOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
        		// The pass runs only after the user confirms.
        		doPass();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
    
    protected DialogInterface.OnClickListener computerGameStartingOnClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
	            // After a local game starts, OK returns to the home screen.
	            startActivity(homeIntent);
	            finish();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
        
    };

    /**
     * Created with the activity on the UI thread, so timerTask runs there.
     */
    protected Handler mHandler = new Handler();
    protected Runnable timerTask = new Runnable() {
        @Override
        public void run() {
        	// check for game updates
			if (!isMyMove) {
		        if (SequenceApplication.getInstance().isGameUpdateOn()) {
		            Intent postIntent = new Intent(getApplicationContext(), SequenceApplication.postServiceClass);
	                postIntent.putExtra("proposed_messages", new Object[]{"GameUpdateMobile", gameId, currentStatus, true});
	                postIntent.putExtra("receiver", postResultReceiver);
		            try {
		                getApplicationContext().startService(postIntent);
		            } catch (Exception ignore) {
		            }
		        }
	        }
		    // check for and load new messages
		    if (!isLocalGame && chatEnabled) {
		        Intent postIntent = new Intent(getApplicationContext(), SequenceApplication.postServiceClass);
                postIntent.putExtra("receiver", postResultReceiver);
			    postIntent.putExtra("proposed_messages", new Object[]{"ChatUpdate", gameId});
			    try {
			        getApplicationContext().startService(postIntent);
			    } catch (Exception ignore) {
			    }
            }
            // Reposts itself, so polling continues until it is removed in onPause, on low battery
            // or when the network drops.
            mHandler.postDelayed(timerTask, 15000);
        }
    };
}
