/*
 * Draws every frame of the snowboarding game onto this SurfaceView's own surface. The frame is a
 * white background, the player's trail, the row obstacles and objects, the player sprite, and then
 * the buttons and overlays for the current game state. setup must run once the view has its size
 * and before any drawing, because it builds the Paint, the layout rectangles, the font sizes and
 * the four shared buttons stored on SpeedySnowboarding. drawShit locks the holder's canvas, runs
 * onDraw and posts the result. Each drawing helper resets the single shared Paint before use, so
 * helpers do not depend on one another's paint settings.
 */
package com.zalmeno.speedysnowboarding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;

public class SSCanvas extends SurfaceView {

    /**
     * Static, so all instances share these colours; each call to setup reads them again from
     * resources.
     */
    private static int color_white, color_red, color_darkgray, color_lightgray,
    		color_yellow, color_brown;
    /**
     * Sizes in pixels, scaled from canvasHeight in setup so text keeps the same proportion on any
     * screen.
     */
    private float fontSize_small, fontSize_normal, fontSize_large;
    
    /**
     * Read once in setup from getWidth and getHeight and not updated afterwards, so layout follows
     * the size the view had when setup ran.
     */
    private int canvasWidth, canvasHeight, gameMode;
    private RectF rect_gameTitle, rect_notificationRect;
    private Paint paint;
    /**
     * Set true by setup and cleared during the first frames of a normal-mode run; while true,
     * drawObjects may show the paid start-ahead offer on the quit button.
     */
    private boolean justStarted;
	/**
	 * Kept so drawObjects can pass it to SSSettings.playerCoinAmount.
	 */
	private Context context;
	
    /**
     * Each constructor only stores the context; no drawing state exists until setup is called.
     */
    public SSCanvas(Context context) {
		super(context);
		this.context = context;
	}

	public SSCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SSCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public SSCanvas(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context;
	}
    
	/**
	 * Before layout the view's width and height are zero, so calling this too early collapses
	 * every rectangle and font size to zero. Every call replaces the four shared buttons on
	 * SpeedySnowboarding with new ones.
	 */
	public void setup(int gameMode) {
		this.canvasWidth = this.getWidth();
		this.canvasHeight = this.getHeight();
		this.gameMode = gameMode;
		justStarted = true;
		    
			
	    color_white = this.getResources().getColor(R.color.white);
	    color_red = this.getResources().getColor(R.color.red);
	    color_darkgray = this.getResources().getColor(R.color.darkgray);
	    color_lightgray = this.getResources().getColor(R.color.lightgray);
	    color_yellow = this.getResources().getColor(R.color.yellow);
	    color_brown = this.getResources().getColor(R.color.brown);
	    
	    paint = new Paint();
	    
	    // Integer division runs before conversion to float; on a 1080x1920 canvas this gives the
	    // title panel left 67, top 330, right 1012, bottom 900.
	    rect_gameTitle = new RectF(canvasWidth/16, canvasHeight*11/64,
	            canvasWidth*15/16, canvasHeight*15/32);
		
		// On 1080x1920 this is 135, 840, 945, 1260; it is only drawn in the dead state, so it does
		// not clash with the menu buttons in the same band.
		rect_notificationRect = new RectF(canvasWidth/8, canvasHeight*7/16,
		            canvasWidth*7/8, canvasHeight*21/32);
		
		// The three menu buttons share the same horizontal span and stack downward: on 1920 px
		// height the character button covers 960 to 1140, settings 1200 to 1380 and quit 1440 to
		// 1620, all below the title panel's bottom at 900.
		SpeedySnowboarding.button_character = new TouchButton(
		    	new RectF(canvasWidth/8, canvasHeight*16/32,
			            canvasWidth*7/8, canvasHeight*19/32),
			            this.getResources().getString(R.string.button_character));
		
		SpeedySnowboarding.button_settings = new TouchButton(
		    	new RectF(canvasWidth/8, canvasHeight*10/16,
			            canvasWidth*7/8, canvasHeight*23/32),
			            this.getResources().getString(R.string.button_settings));
		
		SpeedySnowboarding.button_quit = new TouchButton(
		    	new RectF(canvasWidth/8, canvasHeight*24/32,
			            canvasWidth*7/8, canvasHeight*27/32),
			            this.getResources().getString(R.string.button_quit_menu));
		
		// The pause button covers only the right half near the bottom (1680 to 1860 on 1920 px),
		// leaving the bottom-left corner free for the score text.
		SpeedySnowboarding.button_pause = new TouchButton(
		    	new RectF(canvasWidth/2, canvasHeight*7/8,
			            canvasWidth*15/16, canvasHeight*31/32),
			            this.getResources().getString(R.string.button_toggle_play));
	        
	    // Integer arithmetic again: a 1920 px height gives 45, 60 and 90 px.
	    fontSize_small = canvasHeight*3/128;
		fontSize_normal = canvasHeight*2/64;
		fontSize_large = canvasHeight*3/64;
	}
	
	/**
	 * Resets the paint and clears to white, then drawObjects paints everything else in layer
	 * order; drawShit calls this directly on the locked canvas.
	 */
	@Override
	protected void onDraw(Canvas canvas){
		paint.reset();
	    canvas.drawColor(color_white);
	    drawObjects(canvas);
	}
	
	/**
	 * Draws a rounded panel (dark grey while touched, white otherwise, both at alpha 175), then a
	 * faint 10 px outline, then the label. The label baseline at centerY plus descent places the
	 * text roughly centred vertically.
	 */
	private void drawTouchButton(Canvas canvas, TouchButton button) {
	    paint.reset();
	    
	    if (button.getTouching())
            paint.setColor(color_darkgray);
        else
        	paint.setColor(color_white);
	    paint.setAlpha(175);
	    paint.setStyle(Paint.Style.FILL);
	    canvas.drawRoundRect(button.getRect(), 50, 50, paint);
	    
	    paint.setColor(color_darkgray);
	    paint.setAlpha(50);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeWidth(10);
	    canvas.drawRoundRect(button.getRect(), 50, 50, paint);
	    
	    paint.setColor(color_red);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint.setStrokeWidth(2);
	    paint.setTextSize(fontSize_normal);
	    paint.setTypeface(Typeface.SANS_SERIF);
	    
	    // With coins, the label, a coin image and the amount text are laid out as one row centred
	    // in the button: total_width is the label width, two coin widths and the amount width.
	    // Example: label 300, coin 40, amount 60 give 440; in an 810 px button the row starts 185
	    // px in.
	    if (button.hasCoins()) {
	    	Bitmap coin = ImageLoading.loadImage(getResources(), R.drawable.coin);
	    	String coinAmountText = String.format(
	   			 getResources().getString(R.string.button_quit_cheat_coin_amount), 5);
	    	
	    	float total_width = paint.measureText(button.getText()) + (coin.getWidth()*2)
	    		 + paint.measureText(coinAmountText);
	    	
	    	paint.setTextAlign(Paint.Align.LEFT);
		    canvas.drawText(button.getText(),
		    	button.getRect().left + (button.getRect().width() - total_width)/2,
		    	button.getRect().centerY() + paint.descent(), paint);
		    
		    // Right-aligned so the amount text ends exactly at the row's far edge, row start plus
		    // total_width.
		    paint.setTextAlign(Paint.Align.RIGHT);
		    paint.setColor(color_darkgray);
		    canvas.drawText(coinAmountText,
		    	button.getRect().left + total_width + (button.getRect().width()
		    		 - total_width)/2,
		    	button.getRect().centerY() + paint.descent(), paint);
		    
		    // The coin starts three quarters of a coin width after the label, leaving a quarter
		    // width before the amount. With the numbers above it spans left+515 to left+555, and
		    // the amount starts at left+565.
		    float coin_x = button.getRect().left + ((button.getRect().width() - total_width)/2)
		    	+ paint.measureText(button.getText()) + (coin.getWidth()*3/4);
		    // Centres the coin vertically, then lifts it by half the text descent so it sits level
		    // with the text drawn at centerY plus descent.
		    float coin_y = button.getRect().centerY() - (coin.getHeight()/2) - (paint.descent()/2);
		    
		    canvas.drawBitmap(coin, null, new RectF(coin_x,
					coin_y, coin_x + coin.getWidth(), coin_y + coin.getHeight()), null);
	    	
		    
	    } else {
	    	paint.setTextAlign(Paint.Align.CENTER);
		    canvas.drawText(button.getText(),
		            button.getRect().centerX(), button.getRect().centerY() + paint.descent(),
		            paint);
	    }
	}
	
	private void drawScoreText(Canvas canvas) {
	    paint.reset();
	    paint.setColor(color_red);
	    paint.setAlpha(255);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint.setStrokeWidth(2);
	    paint.setTextSize(fontSize_normal);
	    paint.setTypeface(Typeface.SANS_SERIF);
	    paint.setTextAlign(Paint.Align.LEFT);
	    
	    // Both offsets come from canvasWidth, so on a 1080 px width the score sits about 36.7 px
	    // from the left edge and 36.7 px above the bottom.
	    canvas.drawText(String.format(getResources().getString(R.string.score_label),
	    			SpeedySnowboarding.theGame.getScore()),
	    		(float) (canvasWidth*0.034), canvasHeight - (float) (canvasWidth*0.034), paint);
	}
	
	private void drawPlayerName(Canvas canvas) {
		paint.reset();
	    paint.setColor(color_darkgray);
	    paint.setAlpha(150);
	    paint.setStyle(Paint.Style.FILL_AND_STROKE);
	    paint.setStrokeWidth(1);
	    paint.setTextSize(fontSize_small);
	    paint.setTypeface(Typeface.SANS_SERIF);
	    paint.setTextAlign(Paint.Align.CENTER);
	    String playerName = SSSettings.playerName(getContext());
	    // An empty stored name is shown as "No Name".
	    canvas.drawText((playerName.equals("")) ? "No Name" : playerName,
	    		canvasWidth/2, canvasHeight*2/64, paint);
	}
	
    /**
     * The name and the score panel are drawn before the buttons, so the buttons paint over them
     * wherever they overlap.
     */
    private void drawMenuButtons(Canvas canvas) {
    	drawPlayerName(canvas);
    	drawGameTitle(canvas);
    	drawTouchButton(canvas, SpeedySnowboarding.button_character);
		drawTouchButton(canvas, SpeedySnowboarding.button_settings);
		drawTouchButton(canvas, SpeedySnowboarding.button_quit);
	}
    
    /**
     * Builds the menu's title panel: a translucent rounded box, the app name, an optional
     * bear-mode tag, and a ruled frame holding the top-score rows plus one summary line for the
     * player.
     */
    private void drawGameTitle(Canvas canvas) {
        paint.reset();
        paint.setColor(color_white);
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect_gameTitle, 50, 50, paint);

        paint.setColor(color_darkgray);
        paint.setAlpha(100);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        canvas.drawRoundRect(rect_gameTitle, 50, 50, paint);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(2);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.SANS_SERIF);
        
        // Bear mode
        if (gameMode == SSSettings.GAME_MODE_BEAR) {
        	paint.setColor(color_brown);
            paint.setTextSize(fontSize_small);
            String bearMode = getResources().getString(R.string.bear_mode);
            // The tag is centred at three quarters of the panel's width, with its baseline half a
            // small font above the panel top, so it sits just outside the box.
            canvas.drawText(bearMode,
            		rect_gameTitle.centerX() + (rect_gameTitle.right - rect_gameTitle.centerX())/2,
            		rect_gameTitle.top - (float)(fontSize_small*0.5), paint);
        }
        
        paint.setColor(color_red);
        paint.setTextSize(fontSize_large);
        canvas.drawText(getResources().getString(R.string.app_name),
        		rect_gameTitle.centerX(), rect_gameTitle.top + fontSize_large + paint.descent(), paint);

        paint.setColor(color_darkgray);
        paint.setAlpha(255);
        paint.setStrokeWidth(6);
        // A 6 px rule is drawn 1.75 large-font heights below the panel top, inset by
        // canvasWidth/16 on both sides. Thinner side and bottom lines then close the frame,
        // stopping canvasHeight/64 above the panel bottom.
        canvas.drawLine(rect_gameTitle.left + canvasWidth/16,
        		rect_gameTitle.top + (fontSize_large*7/4),
        		rect_gameTitle.right - canvasWidth/16,
        		rect_gameTitle.top + (fontSize_large*7/4), paint);
        paint.setStrokeWidth(2);
        // The side lines start 3 px above the rule so they meet the thick line without a gap.
        canvas.drawLine(rect_gameTitle.left + canvasWidth/16,
        		rect_gameTitle.top + (fontSize_large*7/4) - 3,
        		rect_gameTitle.left + canvasWidth/16,
        		rect_gameTitle.bottom - canvasHeight/64, paint);
		canvas.drawLine(rect_gameTitle.right - canvasWidth/16,
				rect_gameTitle.top + (fontSize_large*7/4) - 3,
				rect_gameTitle.right - canvasWidth/16,
				rect_gameTitle.bottom - canvasHeight/64, paint);
		canvas.drawLine(rect_gameTitle.left + canvasWidth/16,
				rect_gameTitle.bottom - canvasHeight/64,
				rect_gameTitle.right - canvasWidth/16,
				rect_gameTitle.bottom - canvasHeight/64, paint);

		// The frame's inner height is split into seven slots. On 1080x1920 the rule is at 487.5
		// and the bottom line at 870, so the height is 54 and the spacing 7; the first baseline
		// reference is 330+180+27 = 537, and each row moves down by 61.
		int textFieldHeight = (int) ((rect_gameTitle.bottom - canvasHeight/64
				- (rect_gameTitle.top + (fontSize_large*7/4))) / 7);
		int textFieldSpace = textFieldHeight/7;
		paint.setTextSize(textFieldHeight);
		float currentHeight = rect_gameTitle.top + (fontSize_large*2)
				+ (textFieldHeight/2);
		paint.setAlpha(200);

		// Each slot shows its rank as i+1. A null entry prints the "n/a" line; the player's own
		// score gets a yellow band and the "you" text; any other score gets the plain text.
		Score[] topScores = SpeedySnowboarding.getTopScores();
		for (int i = 0; i < topScores.length; i++) {
			if (topScores[i] != null) {
				if (topScores[i].isPlayerScore()) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color_yellow);
					paint.setAlpha(100);
					canvas.drawRect(rect_gameTitle.left + canvasWidth/16 + 1,
							currentHeight + (paint.descent()*3/2) - textFieldHeight, 
							rect_gameTitle.right - canvasWidth/16 - 1,
							currentHeight + (paint.descent()*2), paint);

					// Restores dark grey at alpha 200 with the text style after the yellow band,
					// matching what plain rows already use, so rows after a highlighted one look
					// the same.
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setColor(color_darkgray);
					paint.setAlpha(200);
					canvas.drawText(String.format(getResources().getString(R.string.menu_hstable_score),
							((i+1)), topScores[i].getDisplayName(), topScores[i].getScore(),
							getResources().getString(R.string.menu_hstable_youtext)),
							rect_gameTitle.centerX(), currentHeight + paint.descent(), paint);
				} else
					canvas.drawText(String.format(getResources().getString(R.string.menu_hstable_score),
							((i+1)), topScores[i].getDisplayName(), topScores[i].getScore(),
							getResources().getString(R.string.menu_hstable_notyoutext)),
							rect_gameTitle.centerX(), currentHeight + paint.descent(), paint);
			} else
				canvas.drawText(String.format(getResources().getString(R.string.menu_hstable_na),
						(i+1)), rect_gameTitle.centerX(), currentHeight + paint.descent(), paint);

			currentHeight += textFieldHeight+textFieldSpace;
		}

		// The summary line after the table is always drawn on a yellow band.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color_yellow);
		paint.setAlpha(100);
		canvas.drawRect(rect_gameTitle.left + canvasWidth/16 + 1,
				currentHeight + (paint.descent()*3/2) - textFieldHeight, 
				rect_gameTitle.right - canvasWidth/16 - 1, 
				currentHeight + (paint.descent()*2), paint);

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(color_darkgray);
		paint.setAlpha(200);

		// An empty position string means the player has no ranked position, so the format without
		// a position is used.
		if (!SpeedySnowboarding.getPlayerTopPosition().equals("")) {
			canvas.drawText(String.format(
					getResources().getString(R.string.menu_hstable_yourtop_position),
					SpeedySnowboarding.getPlayerTopPosition(),
					SpeedySnowboarding.getPlayerTopScore(),
					SpeedySnowboarding.getPlayerAverage()),
					rect_gameTitle.centerX(), currentHeight + paint.descent(), paint);
		} else {
			canvas.drawText(String.format(
					getResources().getString(R.string.menu_hstable_yourtop),
					SpeedySnowboarding.getPlayerTopScore(),
					SpeedySnowboarding.getPlayerAverage()),
					rect_gameTitle.centerX(), currentHeight + paint.descent(), paint);
		}
    }
	
    /**
     * Draws a translucent panel in the notification rectangle with the run's result centred
     * inside.
     */
    private void drawScoreNotification(Canvas canvas, int score, boolean newHighScore) {
        paint.reset();
        paint.setColor(color_white);
        paint.setAlpha(175);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rect_notificationRect, 50, 50, paint);

        paint.setColor(color_darkgray);
        paint.setAlpha(50);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        canvas.drawRoundRect(rect_notificationRect, 50, 50, paint);

        paint.setColor(color_red);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(2);
        paint.setTextSize(fontSize_normal);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.CENTER);
        
        String notification;
        // Singular or plural wording is picked by comparing the game's current score with 1, while
        // the number inserted is the score argument; drawObjects passes the same value for both.
        if (SpeedySnowboarding.theGame.getScore() == 1) {
        	notification = String.format(
            		getResources().getString(R.string.game_notification_dead_notplural),
            		score);
        } else {
        	notification = String.format(
            		getResources().getString(R.string.game_notification_dead_plural),
            		score);
        }
        
        // With a new high score, a header line sits three quarters of a font above centre and the
        // score line one font below. Otherwise the single line sits half a font below centre.
        if (newHighScore) {
        	 canvas.drawText(getResources().getString(R.string.game_notification_dead_newHS),
        			 rect_notificationRect.centerX(), rect_notificationRect.centerY()
        			 - (float) (fontSize_normal*3/4), paint);
        	 
        	 canvas.drawText(notification,
             		rect_notificationRect.centerX(), rect_notificationRect.centerY()
             		+ fontSize_normal, paint);
        } else {
        	 canvas.drawText(notification,
             		rect_notificationRect.centerX(), rect_notificationRect.centerY()
             		+ fontSize_normal/2, paint);
        }
    }
	
	/**
	 * Joins consecutive path points with light grey segments, then links the last point to the
	 * centre of the player's collision rect.
	 */
	private void drawPlayerLine(Canvas canvas) {
		// Draws lines as long as the line didnt reach the edge of the canvas
	    ArrayList<PointF> playerPath = SpeedySnowboarding.theGame.getPlayer().getPath();
	    if (playerPath.size() > 0) {
	        paint.reset();
	        paint.setColor(color_lightgray);
	        int placement;

	        // A segment is skipped only when one endpoint is exactly at x 0 and the other exactly
	        // at canvasWidth, the jump made when the path wraps from one side to the other.
	        for (placement = 1; placement < playerPath.size(); placement++)
	            if (! ((playerPath.get(placement -1).x == 0
	            		&& playerPath.get(placement).x == canvasWidth)
	                    || (playerPath.get(placement - 1).x == canvasWidth
	                    && playerPath.get(placement).x == 0)))
	                canvas.drawLine(playerPath.get(placement - 1).x,
		            playerPath.get(placement - 1).y,
		            playerPath.get(placement).x, playerPath.get(placement).y, paint);

	        // After the loop placement equals the path size, so placement - 1 is the last point.
	        // With a single point the loop does nothing and only this segment is drawn; the size
	        // check above prevents get(-1) on an empty path.
	        canvas.drawLine(playerPath.get(placement - 1).x,
	        		playerPath.get(placement - 1).y,
	        		SpeedySnowboarding.theGame.getPlayer().getCollisionRect().centerX(),
	                SpeedySnowboarding.theGame.getPlayer().getCollisionRect().centerY(), paint);
	    }
	}
	
    /**
     * A sprite that crosses an edge is drawn a second time shifted by canvasWidth, so its cut-off
     * part shows on the opposite side. Example: on a 1080 px width, left -20 and right 60 add a
     * copy at 1060 to 1140.
     */
    private void drawPlayer(Canvas canvas) {
	    canvas.drawBitmap(SpeedySnowboarding.theGame.getPlayer().getImage(), null,
	    		SpeedySnowboarding.theGame.getPlayer().getRect(), null);

	    if (SpeedySnowboarding.theGame.getPlayer().getRect().left < 0) {
	        canvas.drawBitmap(SpeedySnowboarding.theGame.getPlayer().getImage(), null,
	        		new RectF(canvasWidth + SpeedySnowboarding.theGame.getPlayer().getRect().left,
	        				SpeedySnowboarding.theGame.getPlayer().getRect().top,
	        				canvasWidth + SpeedySnowboarding.theGame.getPlayer().getRect().right, 
	        				SpeedySnowboarding.theGame.getPlayer().getRect().bottom), null);
	    } else if (SpeedySnowboarding.theGame.getPlayer().getRect().right > canvasWidth) {
	        canvas.drawBitmap(SpeedySnowboarding.theGame.getPlayer().getImage(), null,
	        		new RectF(SpeedySnowboarding.theGame.getPlayer().getRect().left - canvasWidth,
	        				SpeedySnowboarding.theGame.getPlayer().getRect().top,
	        				SpeedySnowboarding.theGame.getPlayer().getRect().right - canvasWidth,
	        				SpeedySnowboarding.theGame.getPlayer().getRect().bottom), null);
	    }
	}
	
    /**
     * Paints in depth order: trail, row contents, obstacles just above the player, the player,
     * then obstacles just below, then state overlays, the pause button and the score.
     */
    private void drawObjects(Canvas canvas) {

	    ArrayList<Obstacle> higherThanPlayerObstacles = new ArrayList<Obstacle>();
	    ArrayList<Obstacle> lowerThanPlayerObstacles = new ArrayList<Obstacle>();

	    // PLAYER LINE
	    drawPlayerLine(canvas);
	    
	    // ROWS
	    for (Row row : SpeedySnowboarding.theGame.getRows()) {
	        for (Obstacle obstacle : row.getObstacles()) {
	            // An obstacle whose collision top is 1 to 79 px above the player's collision top
	            // is drawn before the player. One whose top is 1 to 79 px below the player's
	            // bottom is drawn after the player. Any other obstacle is drawn at once. Example:
	            // with player top 500 and bottom 560, obstacle tops 450, 600 and 530 go to the
	            // higher list, the lower list and immediate drawing respectively.
	            if (SpeedySnowboarding.theGame.getPlayer().getCollisionRect().top - obstacle.getCollisionRect().top > 0
	            		&& SpeedySnowboarding.theGame.getPlayer().getCollisionRect().top - obstacle.getCollisionRect().top < 80)
	                higherThanPlayerObstacles.add(obstacle);
	            else if (obstacle.getCollisionRect().top - SpeedySnowboarding.theGame.getPlayer().getCollisionRect().bottom > 0
	                    && obstacle.getCollisionRect().top - SpeedySnowboarding.theGame.getPlayer().getCollisionRect().bottom < 80)
	                lowerThanPlayerObstacles.add(obstacle);
	            else
	            	canvas.drawBitmap(obstacle.getImage(), null, obstacle.getRect(), null);
	        }

	        // Object here resolves to the game's own class in this package, since java.lang.Object
	        // has no isVisible; visible objects are always painted beneath the player.
	        for (Object object : row.getObjects())
	            if (object.isVisible()) {
	            	canvas.drawBitmap(object.getImage(), null, object.getRect(), null);
	            }
	    }

	    // BOULDERS ABOVE PLAYER
	    for (Obstacle obstacle : higherThanPlayerObstacles)
	        canvas.drawBitmap(obstacle.getImage(), null, obstacle.getRect(), null);
	    
	    // PLAYER
	    drawPlayer(canvas);
	    
	    // BOULDERS LOWER THAN PLAYER
	    for (Obstacle obstacle : lowerThanPlayerObstacles)
	        canvas.drawBitmap(obstacle.getImage(), null, obstacle.getRect(), null);
	    
	    // Playing
	    if (SpeedySnowboarding.getState() == SpeedySnowboarding.STATE_PLAYING) {
	        // Button texts are set on every frame, so each state change shows up on the next
	        // frame.
	        SpeedySnowboarding.button_pause.setText(getResources().getString(R.string.button_toggle_pause));
	        
	        // The offer check runs only while justStarted is true in normal mode. If the player's
	        // average is above 175 and they hold more than 5 coins, the quit button is relabelled
	        // with average minus 100 (an average of 230 shows 130), marked with 5 coins and drawn.
	        if (justStarted
	        		&& gameMode == SSSettings.GAME_MODE_NORMAL) {
	        	if (SpeedySnowboarding.getPlayerAverage() > 175
	        			&& SSSettings.playerCoinAmount(context) > 5) {
	        		SpeedySnowboarding.button_quit.setText(
	        			String.format(getResources().getString(
	        				R.string.button_quit_cheat), ((int)
	        					SpeedySnowboarding.getPlayerAverage() - 100)));
	        		SpeedySnowboarding.button_quit.setCoins(5);
	        		drawTouchButton(canvas, SpeedySnowboarding.button_quit);
	        		
		        	// The offer stays visible until more than 3 seconds (3,000,000,000 ns) have
		        	// passed since the game's start time or the game is zooming. justStarted is
		        	// then cleared, so the check does not repeat until the next setup.
		        	SSGame.start_ahead_visible = true;
		        	if (System.nanoTime() - SpeedySnowboarding.theGame.getStartTime()
		        			> 3000000000L
		        			|| SpeedySnowboarding.theGame.isZooming()) {
		        		justStarted = false;
		        		SSGame.start_ahead_visible = false;
		        	}
	        	} else {
	        		// When the conditions fail, the flag is cleared on the first playing frame, so
	        		// the offer can only appear at the start of a run.
	        		justStarted = false;
	        		SSGame.start_ahead_visible = false;
	        	}
	        }
	        
	    // Paused
	    } else if (SpeedySnowboarding.getState() == SpeedySnowboarding.STATE_PAUSED) {
	    	// The coin marker is removed so the quit button drawn here uses the plain centred
	    	// label.
	    	SpeedySnowboarding.button_quit.setText(getResources().getString(R.string.button_quit_game));
	    	SpeedySnowboarding.button_quit.removeCoins();
	    	drawTouchButton(canvas, SpeedySnowboarding.button_quit);
	        SpeedySnowboarding.button_pause.setText(getResources().getString(R.string.button_toggle_unpause));
	        
	    // Dead
	    } else if (SpeedySnowboarding.getState() == SpeedySnowboarding.STATE_DEAD) {
	    	SpeedySnowboarding.button_quit.setText(getResources().getString(R.string.button_quit_game));
	    	SpeedySnowboarding.button_quit.removeCoins();
	    	drawTouchButton(canvas, SpeedySnowboarding.button_quit);
	    	
	        SpeedySnowboarding.button_pause.setText(getResources().getString(R.string.button_toggle_play_again));
	        
	        // The dead state draws the quit button and the result panel, and turns the pause
	        // button into a play-again button.
	        drawScoreNotification(canvas, SpeedySnowboarding.theGame.getScore(),
	        		SpeedySnowboarding.theGame.isNewHS());
	        
	    // Menu
	    } else if (SpeedySnowboarding.getState() == SpeedySnowboarding.STATE_MENU) {
	    	// The quit button is not drawn directly here; drawMenuButtons draws it along with the
	    	// character and settings buttons.
	    	SpeedySnowboarding.button_quit.setText(getResources().getString(R.string.button_quit_menu));
	    	SpeedySnowboarding.button_quit.removeCoins();
	        SpeedySnowboarding.button_pause.setText(getResources().getString(R.string.button_toggle_play));
	        
	        drawMenuButtons(canvas);
	    }

	    // Drawn last in every state, so the pause button and the score always appear above the
	    // game scene.
	    drawTouchButton(canvas, SpeedySnowboarding.button_pause);
	    
	    drawScoreText(canvas);
	}

	/**
	 * lockCanvas hands back the surface to draw on, and unlockCanvasAndPost shows it. Any
	 * exception while drawing is caught and discarded. The finally block posts only when a canvas
	 * was obtained, so a locked canvas is always released.
	 */
	public void drawShit() {
	    Canvas canvas = null;
	    try {
	        canvas = this.getHolder().lockCanvas();
	        synchronized (this.getHolder()) {
	            this.onDraw(canvas);
	        }
	    } catch (Exception e) {
	        e.getMessage();
	    } finally {
	        if (canvas != null) {
	            this.getHolder().unlockCanvasAndPost(canvas);
	        }
	    }
	}
		    

}
