/*
 * Runs a side-scrolling fighting game on a full-screen Canvas. The constructor starts a thread
 * that, each frame, calls update and then repaint and serviceRepaints, so game logic and drawing
 * take turns. gameState picks the phase: -1 loads resources one step per frame through loadStage,
 * 0 shows the level title, 1 is play, 4 is level clear, 2 is victory and 3 is game over. During
 * play, updatePlayer acts on key flags set by keyPressed and keyReleased, and updateEnemies
 * spawns, moves and fights the pooled enemies. Player data lives in static fields of Player, which
 * all methods read and write; each method first compares a guardValue field with an entry of
 * SplashCanvas.keys.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas2 extends Canvas implements Runnable{

	/**
	 * The single shared canvas, created by getInstance and reused afterwards.
	 */
	private static GameCanvas2 instance;
	/**
	 * Phase selector read by update and paint: -1 loading, 0 level title, 1 playing, 2 victory, 3
	 * game over, 4 level clear.
	 */
	public int gameState;
	/**
	 * Held-key flags are set in keyPressed and cleared in keyReleased or where update or
	 * updatePlayer consumes them. keyReleased has no case for the soft keys or key 0, so those
	 * flags stay set until consumed or until showNotify or hideNotify clears them.
	 */
	private boolean softKeyLeftHeld;
	private boolean softKeyRightHeld;
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean fireHeld;
	private boolean key0Held;
	private boolean key1Held;
	private boolean key9Held;
	/**
	 * While true, update skips updatePlayer and updateEnemies and paint leaves out enemies and
	 * draws the pause banner; the right soft key toggles it and hideNotify sets it.
	 */
	private boolean paused;
	/**
	 * The three delays count frames down in states 3, 2 and 4 before update moves on; they are set
	 * to 100 when the state is entered.
	 */
	private int gameOverDelay;
	private int victoryDelay;
	private int levelClearDelay;
	private boolean drawEnemiesFirst = true;
	/**
	 * Flipped each time a type 5 enemy at full hp is drawn; it only alternates the Graphics
	 * colour.
	 */
	private boolean blinkToggle;
	/**
	 * Set for every live enemy in updateEnemies, so the value from the last live slot checked
	 * decides whether paint draws the player before or after enemies on a shared row.
	 */
	private boolean enemyBehindPlayer = true;
	private boolean unusedFlag = false;
	private boolean key3Held;
	private int screenWidth; //240
	private int screenHeight; //320
	private static final int TOP = Graphics.TOP, HCENTER = Graphics.HCENTER;
	private Thread gameThread;
	private MapData map;
	private Player player;
	private Image[] tileImages;
	private Image[] playerImages;
	private Image[] enemyImages;
	private Image iconImage;
	private Image goImage;
	private Image backgroundImage;
	private Image bloodImage;
	/**
	 * Incremented once per update. (frameCount % 6) / 3 is 0 for three frames and then 1 for
	 * three, which gives the blink and walk-cycle phases used in drawing.
	 */
	private int frameCount;
	/**
	 * True while walking right may scroll the map. It is cleared when the scroll lands on a whole
	 * screen width and set again by updateEnemies once spawnCount reaches 0.
	 */
	private boolean scrolling;
	private int level;
	/**
	 * Fixed pool of enemy slots; a slot whose type is 0 is free and is skipped by paint, drawing
	 * and updates.
	 */
	private Enemy[] enemies;
	/**
	 * Each pair of tables is indexed by screen number, -map.scrollX / screenWidth, and gives the
	 * enemy type and the number of enemies for that stop.
	 */
	private int[] level1Types={0,1,1,1,3};//第一关各屏敌人类型
	private int[] level1Counts={0,2,3,5,4};//第一关各屏敌人数量
	
	private int[] level2Types={0,3,3,1,1};//第二关各屏敌人类型
	private int[] level2Counts={0,2,4,6,5};//第二关各屏敌人数量
	
	private int[] level3Types={0,1,3,5,5};//第三关各屏敌人类型
	private int[] level3Counts={0,5,6,1,1};//第三关各屏敌人数量
	
	/**
	 * Enemies still to be defeated at the current stop; it drops when a dead enemy's slot is
	 * freed, and scrolling resumes at 0.
	 */
	private int spawnCount;
	/**
	 * Horizontal reach of the player's attack, recomputed for each enemy from its facing and the
	 * player's state.
	 */
	private int enemyReach;
	/**
	 * Enemies still to spawn at the current stop; updateEnemies spawns one per frame while it is
	 * above 0.
	 */
	private int remainingSpawns;
	private Random random;
	/**
	 * Slot whose health bar drawHud shows; set when the player damages an enemy without killing it
	 * outright with a light attack.
	 */
	private int hitEnemyIndex;
	private Font font;
	/**
	 * Lets the end states 2 and 3 switch the display to the menu only once; play frames reset it
	 * to 0.
	 */
	private int transitionCount;
	private Image frontImage;
	private static int stateInit;
	/**
	 * Next loadStage step while gameState is -1. paint prints it followed by a literal "0%", so
	 * step 3 shows as "30%".
	 */
	public int loadProgress;


	/**
	 * Returns null if the guard check fails. With init true it creates the instance on first use
	 * and otherwise returns it unchanged. With init false an existing instance drops its tile and
	 * background images, runs gc and is reset to level 1 by resetGame; if there is none, a new one
	 * is created.
	 */
	public static synchronized Canvas getInstance(
			boolean init) {
		if (guardValue9 != SplashCanvas.keys[9]) {
			return null;
		}
		if (init) {
			if (instance == null) {
				stateInit = 1;
				instance = new GameCanvas2();
			}
			return instance;
		} else {
			if (instance != null) {
				// The old tile and background references are cleared before gc so they can be
				// collected before resetGame loads level 1's images.
				for (int i = 0; i < instance.tileImages.length; i++) {
					instance.tileImages[i] = null;
				}
				instance.backgroundImage = null;
				System.gc();
				instance.resetGame();
				stateInit = 1;
			} else {
				stateInit = 1;
				instance = new GameCanvas2();
			}
			return instance;
		}
	}
	/**
	 * Starts in gameState -1 so the thread's first frames run the loading steps. The screen size
	 * is fixed at 240x320 rather than read from the canvas.
	 */
	private GameCanvas2() {
		setFullScreenMode(true);
		font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);
		gameState=-1;
		screenWidth = 240;
		screenHeight = 320;
		gameThread =new Thread( this );
		gameThread.start();
	}

	/**
	 * Clears the held-key flags on becoming visible, so a key that was down while hidden does not
	 * keep acting.
	 */
	protected void showNotify() {
		if (guardValue13 != SplashCanvas.keys[13]) {
			return;
		}
		this.softKeyLeftHeld = false;
		this.softKeyRightHeld = false;
		this.upHeld = false;
		this.downHeld = false;
		this.leftHeld = false;
		this.rightHeld = false;
		this.fireHeld = false;
		this.key0Held = false;
		this.key1Held = false;
		this.key3Held=false;
	}

	/**
	 * Pauses play and clears the held-key flags when the canvas is hidden.
	 */
	protected void hideNotify() {
		if (guardValue12 != SplashCanvas.keys[12]) {
			return;
		}
		this.paused = true;
		this.softKeyLeftHeld = false;
		this.softKeyRightHeld = false;
		this.upHeld = false;
		this.downHeld = false;
		this.leftHeld = false;
		this.rightHeld = false;
		this.fireHeld = false;
		this.key0Held = false;
		this.key1Held = false;
		this.key3Held=false;
	}

	/**
	 * Any exception while drawing is caught and ignored, so the frame loop keeps running.
	 */
	protected void paint(Graphics g) {
		if (guardValue13 != SplashCanvas.keys[13]) {
			return;
		}
		try {
			g.setFont(font);
			int y = 0;
			if( gameState==1 )
			{

	              drawBackground(g); 
	              // draw row by row so that lower sprites overlap higher ones
	              while( y < 320 )
	              {
                    // With enemyBehindPlayer false, enemies whose foot y is this row are drawn
                    // first and the player on the same row covers them; the else branch uses the
                    // reverse order. Only sprites whose y is exactly a row from 0 to 319 are
                    // drawn.
                    if( enemyBehindPlayer==false )
	               {
			    	   for(int j=0;j<enemies.length;j++)
			    	   {
                           if( enemies[j].type!=0 )
                           {
                        	   if( enemies[j].y==y  )
                    		   {
                    	  		  if( paused==false )
                    	  			 drawEnemy( j,g );
                    	 	       }
                           }
                       
		    	   }
	              
		    	   if( Player.y==y )
	  		          drawPlayer( g );
                    }
	      else
	  	 {
	      	 if( Player.y==y )
   		        drawPlayer( g );
	  	  for(int j=0;j<enemies.length;j++)
	    	   {
                    if( enemies[j].type!=0 )
                    {
                  	  if( enemies[j].y==y  )
             		   {
             	  		  if( paused==false )
             					  drawEnemy( j,g );
             	 	       }
                    }
            
		    	   }
	  	 }
	              y++;
	              }  
				// The HUD is drawn after all sprites so it sits on top, and the pause banner comes
				// last.
				drawHud( g); 
				if( paused==true)
			      {
			    		  g.setColor(0x00000000);
			    		  g.fillRect(0, screenHeight/2-10, screenWidth, 20);
			    		  g.setColor(0x00ffffff);
			    		  g.drawString("暂停游戏，右软键返回",screenWidth/2, screenHeight/2-8,TOP|HCENTER);

			      }
				
			}
			else if(gameState==-1)
			{
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0x00000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0x00ffffff);
				g.drawString("加载中,请稍候",screenWidth/2, screenHeight/2-8,TOP|HCENTER);
				g.drawString(loadProgress +"0%",screenWidth/2, screenHeight/2+16,TOP|HCENTER);
			}
			else if (gameState == 0) {
	              // Level title screen; update waits here for the fire key before switching to
	              // play.
	              g.setColor(0x00000000);
	              g.fillRect(0, 0, screenWidth, screenHeight);
	              g.setColor(0x00ffffff);
	              g.drawString("第"+level+"关",screenWidth/2, 4,TOP|HCENTER);
                  g.drawString("确认键开始",screenWidth/2, screenHeight-40,TOP|HCENTER);
			}  
			else if(gameState==3)
			{
		    		  // States 3, 2 and 4 draw only a centred banner strip and no scene.
		    		  g.setColor(0x00000000);
		    		  g.fillRect(0, screenHeight/2-10, screenWidth, 20);
		    		  g.setColor(0x00ffffff);
		    		  g.drawString("游戏失败",screenWidth/2, screenHeight/2-8,TOP|HCENTER);
			}
			else if(gameState==2)
			{
		    		  g.setColor(0x00000000);
		    		  g.fillRect(0, screenHeight/2-10, screenWidth, 20);
		    		  g.setColor(0x00ffffff);
		    		  g.drawString("恭喜您完成游戏",screenWidth/2, screenHeight/2-8,TOP|HCENTER);
			}
			else if(gameState==4)
			{
		    		  g.setColor(0x00000000);
		    		  g.fillRect(0, screenHeight/2-10, screenWidth, 20);
		    		  g.setColor(0x00ffffff);
		    		  g.drawString("过关",screenWidth/2, screenHeight/2-8,TOP|HCENTER);
			}
			
		} catch (Exception e) {
		}
	}

	/**
	 * Clears the screen, then tiles the background at 89 px steps shifted by scrollX % 89. In Java
	 * the remainder keeps the sign, so scrollX = -100 gives -11 and copies at -11, 78, 167 and
	 * 256. Map columns are then drawn for two rows.
	 */
	private void drawBackground(Graphics g) {
		if (guardValue8 != SplashCanvas.keys[8]) {
			return;
        }
		g.setColor(0x00000000);
	    g.fillRect(0, 0, screenWidth, screenHeight);
		 g.drawImage(this.backgroundImage, map.scrollX%89, 0, 0);
	        g.drawImage(this.backgroundImage, 89+map.scrollX%89, 0, 0);
	        g.drawImage(this.backgroundImage, 178+map.scrollX%89, 0, 0);
	        g.drawImage(this.backgroundImage, 267+map.scrollX%89, 0, 0);
		
        // Column range example: scrollX = -240 draws columns 240/72 = 3 up to 240/132 + 10 = 11,
        // exclusive.
        for ( int i = (-map.scrollX/72); i < (-map.scrollX/132) + 10; i++ )
        {
			for ( int j = 0; j < 2; j++ )
                {
				    drawMapRow(i,  j,g);
                }
        }
    }

	/**
	 * Draws map column i at x = scrollX + i * 72 and row j at y = 140 + j * 132. The image index
	 * is grid[i][0] - 1, so grid values start at 1, and j changes only the y position.
	 */
	private void drawMapRow(int i, int j,Graphics g) {
		if (guardValue13 != SplashCanvas.keys[13]) {
			return;
		}
		g.drawImage(this.tileImages[map.grid[i][0] - 1], map.scrollX + (i * 72),140+(j*132), 0);
		
	}

	/**
	 * Draws the player with its top at y - height, because Player.y is the foot line that paint
	 * sorts on. Facing 1 draws the image as is; any other facing draws it mirrored through
	 * drawMirrored.
	 */
	private void drawPlayer( Graphics g) {
		if (guardValue13 != SplashCanvas.keys[13]) {
			return;
		}
		// While invulnerable the player is skipped for three of every six frames, which makes it
		// blink.
		if ( Player.invulnTimer > 0 && ((frameCount % 6) / 3 == 0) )
			return;
		if( Player.state==0)
		{
			if( Player.facing==1 )
				  g.drawImage(this.playerImages[0], Player.x, Player.y-Player.height, 0);
			else
				  drawMirrored( g,this.playerImages[0], Player.x, Player.y-Player.height, 0,1);
		}
		else if( Player.state==2 )
		{
			// Walking frame is stateTimer / 3. updatePlayer keeps stateTimer in 0..5 while
			// walking, so the index alternates between images 0 and 1.
			if( Player.facing==1 )
			   g.drawImage(this.playerImages[Player.stateTimer/3], Player.x, Player.y-Player.height, 0);
			else
				   drawMirrored( g,this.playerImages[Player.stateTimer/3], Player.x, Player.y-Player.height, 0,1);
		}
		else if( Player.state==1 )//普通攻击
		{
	
				if( Player.facing==1 )
				{
					// The attack timer counts down from 9; ticks 6 to 3 show the strike image 5,
					// and the other ticks show the wind-up image 4.
					if( Player.stateTimer<=6&&Player.stateTimer>=3 )
				  g.drawImage(this.playerImages[5], Player.x, Player.y-Player.height, 0);
					else
						   g.drawImage(this.playerImages[4], Player.x, Player.y-Player.height, 0);
				}
				else
				{
					if( Player.stateTimer<=6&&Player.stateTimer>=3 )
						drawMirrored( g,this.playerImages[5], Player.x, Player.y-Player.height, 0,1);
					else
						drawMirrored( g,this.playerImages[4], Player.x, Player.y-Player.height, 0,1);
				}
			
				
		}
		else if( Player.state==5 )//重攻击
		{
			
			if( Player.facing==1 )
			{
				if( Player.stateTimer<=6&&Player.stateTimer>=3 )
					  g.drawImage(this.playerImages[8], Player.x, Player.y-Player.height, 0);
						else
							   g.drawImage(this.playerImages[7], Player.x, Player.y-Player.height, 0);
			}
				else
				{
					// The mirrored heavy strike frame is shifted 20 px left; the other heavy
					// frames use the player's x.
					if( Player.stateTimer<=6&&Player.stateTimer>=3 )
				         drawMirrored( g,this.playerImages[8], Player.x-20, Player.y-Player.height, 0,1);
					else
					      drawMirrored( g,this.playerImages[7], Player.x, Player.y-Player.height, 0,1);
				}
					
		}
		else if( Player.state==4 )//被击
		{
			
			if( Player.facing==1 )
			  g.drawImage(this.playerImages[2], Player.x, Player.y-Player.height, 0);
			else
				drawMirrored(g,this.playerImages[2], Player.x, Player.y-Player.height, 0,1);
				
		}
		else if( Player.state==3 )//跳跃普攻
		{
			if( Player.facing==1 )
			  g.drawImage(this.playerImages[9], Player.x, Player.y-Player.height, 0);
			else
				drawMirrored( g, this.playerImages[9], Player.x, Player.y-Player.height, 0,1);
				
		}
		else if( Player.state==8 )//跳跃后空接
		{
			if( Player.facing==1 )
			  g.drawImage(this.playerImages[10], Player.x, Player.y-Player.height, 0);
			else
				   drawMirrored( g,this.playerImages[10], Player.x, Player.y-Player.height, 0,1);
				
		}
		else if( Player.state==7 )//死亡
        {
			
			// Dying is drawn 8 px above the foot line, and only on alternate three-frame phases,
			// so it flickers.
			if( Player.facing==1&& ((frameCount % 6) / 3==0)  )
			  g.drawImage(this.playerImages[3], Player.x, Player.y-8, 0);
			else if( Player.facing==0&& ((frameCount % 6) / 3==0)  )
				drawMirrored( g,this.playerImages[3], Player.x, Player.y-8, 0,1);
								
		}
		else if( Player.state==9 )//重攻击
		{
			
			
			g.setColor(0x00ff0000);
			
				
			// Every timer band from 0 to 8 draws image 6 shifted 10 px left, so state 9 shows a
			// single image for its whole duration.
			if( Player.facing==1 )
			{
				if( Player.stateTimer<=2 )
				{
					
			      g.drawImage(this.playerImages[6], Player.x-10, Player.y-Player.height, 0);
					}
				
				else if( Player.stateTimer>2&&Player.stateTimer<=4 )
				{
					
				
			      g.drawImage(this.playerImages[6], Player.x-10, Player.y-Player.height, 0);
				
				}
				   
				else if( Player.stateTimer>4&&Player.stateTimer<=6 )
			 {
							 
			         g.drawImage(this.playerImages[6], Player.x-10, Player.y-Player.height, 0);
			 }
				else if( Player.stateTimer>6&&Player.stateTimer<=8 )
				{
					 
				    g.drawImage(this.playerImages[6], Player.x-10, Player.y-Player.height, 0);
				}
			}
			
				else
				{
					if( Player.stateTimer<=2 )
			        drawMirrored( g,this.playerImages[6], Player.x-10, Player.y-Player.height, 0,1);
					else if( Player.stateTimer>2&&Player.stateTimer<=4 )
					{
						
				
					 drawMirrored( g,this.playerImages[6], Player.x-10, Player.y-Player.height, 0,1);
					
					}
					   
					else if( Player.stateTimer>4&&Player.stateTimer<=6 )
				 {
								 
				         drawMirrored( g, this.playerImages[6], Player.x-10, Player.y-Player.height, 0,1);
				 }
					else if( Player.stateTimer>6&&Player.stateTimer<=8 )
					{
						 
					    drawMirrored( g,this.playerImages[6], Player.x-10, Player.y-Player.height, 0,1);
					}
				}
					
		}
		else if( Player.state==10 )//后跳空接
		{
			if( Player.facing==1 )
				  g.drawImage(this.playerImages[9], Player.x, Player.y-Player.height, 0);
				else
					   drawMirrored(g, this.playerImages[9], Player.x, Player.y-Player.height, 0,1);
					
		}
		else if( Player.state==11 )//前跳空接
		{
			if( Player.facing==1 )
				  g.drawImage(this.playerImages[9], Player.x, Player.y-Player.height, 0);
				else
					   drawMirrored( g, this.playerImages[9], Player.x, Player.y-Player.height, 0,1);
		}
		
		
	}

	/**
	 * Each enemy type owns 7 consecutive images starting at (type - 1) * 7; type 3, for example,
	 * uses slots 14 to 20. Offsets are used per state: +0 for state 0, +0 or +1 alternating for
	 * walking, +2 for hurt, +4 and +5 for attacking, and +3 for knocked or dying.
	 */
	private void drawEnemy( int index,Graphics g ) {
		if (guardValue9 != SplashCanvas.keys[9]) {
			return;
		}	
		Enemy e=enemies[index];
		if( e.type!=0 )
		{
			if( e.type==5 )
			{
				if( e.hp==e.maxHp )
				{
					// For a type 5 enemy at full hp this alternates the Graphics colour between
					// white and black on each draw; drawImage does not use that colour.
					blinkToggle = !blinkToggle;
					if(blinkToggle)
						g.setColor(0x00FFFFFF);
					else
						g.setColor(0);
				}
			}
		if( e.state==0 )
		{
			if( e.type==5 )
			{
				if( e.facing==1 )
			       g.drawImage(this.enemyImages[(e.type-1)*7], e.x, e.y-e.height, 0);
				else
					drawMirrored(g,this.enemyImages[(e.type-1)*7], e.x, e.y-e.height, 0,1);
			}
			else
			{
				if( e.facing==1 )
			   g.drawImage(this.enemyImages[(e.type-1)*7], e.x, e.y-e.height, 0);
				else
					drawMirrored( g,this.enemyImages[(e.type-1)*7], e.x, e.y-e.height, 0,1);
			}
		}
		else if( e.state==2 )
		{
			if( e.facing==1 )
			     g.drawImage(this.enemyImages[(e.type-1)*7+(frameCount % 6) / 3], e.x, e.y-e.height, 0);
			else
				drawMirrored( g,this.enemyImages[(e.type-1)*7+(frameCount % 6) / 3], e.x, e.y-e.height, 0,1);
		}
		else if( e.state==4 )
		{
			if( e.facing==1 )
			  g.drawImage(this.enemyImages[(e.type-1)*7+2], e.x, e.y-e.height, 0);
			else
				drawMirrored( g,this.enemyImages[(e.type-1)*7+2], e.x, e.y-e.height, 0,1);
		}
		else if( e.state==1 )
		{
			if( e.facing==1 )
			{
				// Enemy attack timer counts down from 9; ticks 6 to 3 show the strike image, and
				// the other ticks show the wind-up image.
				if( e.timer<=6&&e.timer>=3 )
			       g.drawImage(this.enemyImages[(e.type-1)*7+5], e.x, e.y-e.height, 0);
				else
					 g.drawImage(this.enemyImages[(e.type-1)*7+4], e.x, e.y-e.height, 0);
			}
			else
			{
				if( e.timer<=6&&e.timer>=3 )
					 drawMirrored( g,this.enemyImages[(e.type-1)*7+5], e.x, e.y-e.height, 0,1);
				else
					 drawMirrored( g,this.enemyImages[(e.type-1)*7+4], e.x, e.y-e.height, 0,1);
			}
			
		}
		else if( e.state==6 )//击飞
		{
			// Knocked enemies other than types 6 and 66 are drawn lying 8 px above their foot
			// line.
			if( e.type!=6&&e.type!=66 )
			{
			if( e.facing==1 )
			  g.drawImage(this.enemyImages[(e.type-1)*7+3], e.x, e.y-8, 0);
			else
				drawMirrored( g,this.enemyImages[(e.type-1)*7+3], e.x, e.y-8, 0,1);
			}
			else
			{
				    // For types 6 and 66 the knocked state is replaced here with a random one: a
				    // one-in-three chance of state 4, otherwise 6 if the player is in state 9 and
				    // 1 if not.
				    e.state=(e.type==3)?((((random.nextInt()) >>> 1  )%2==0)?4:( (Player.state==9)?6:1)):((((random.nextInt()) >>> 1  )%3==0)?4:( (Player.state==9)?6:1));
			}
		    // While the player is in state 9, the knocked image is drawn again at the same place.
		    if( Player.state==9 )
		    {
		    if( e.facing==1 )
		    	  g.drawImage(this.enemyImages[(e.type-1)*7+3], e.x, e.y-8, 0);
		    	else
		    		drawMirrored( g,this.enemyImages[(e.type-1)*7+3], e.x, e.y-8, 0,1);
		    }
		}
		else if( e.state==7 )//死亡
        {
			
			// Dying enemies flicker on alternate three-frame phases, like the player's death.
			if( e.facing==1&& ((frameCount % 6) / 3==0)  )
			  g.drawImage(this.enemyImages[(e.type-1)*7+3], e.x, e.y-8, 0);
			else if( e.facing==0&& ((frameCount % 6) / 3==0)  )
				drawMirrored( g,this.enemyImages[(e.type-1)*7+3], e.x, e.y-8, 0,1);
								
		}
		
		}
	}
	
	/**
	 * Draws the overlay image, the blinking go sign, lives, and health bars. The go sign shows
	 * only while scrolling and only on frames where frameCount % 6 is 4 or 5.
	 */
	private void drawHud( Graphics g ) {
		if (guardValue13 != SplashCanvas.keys[13]) {
			return;
		}
	    //绘制 HUD
		g.drawImage(this.frontImage, 0, 120, 0);
		if( this.scrolling&&frameCount % 6>3 )
	    	g.drawImage(this.goImage, screenWidth-32, screenHeight/2-4, 0);   
		g.setColor(0x00ffffff);
		g.drawImage(this.iconImage, 5, 0, 0);
		g.drawString("X"+Player.lives, 40, 4, 0 );
		g.drawImage(this.bloodImage,2,25,0);
                   if( enemies[hitEnemyIndex].type>0 )
		 g.drawImage(this.bloodImage,168,25,0);
	  g.setColor(0x00ffff00);
		 // Player health is scaled to 60 px out of 100; health 50 draws 30 px.
		 g.fillRect(2,26, Player.health*60/100, 4);
		 if( enemies[hitEnemyIndex].type>0&&enemies[hitEnemyIndex].type!=5 )
		 {
		 g.setColor(0x00ffff00);
		 // The enemy's hp is scaled to 60 px. For example, hp 20 of 40 gives 30 px.
		 g.fillRect(168,26, enemies[hitEnemyIndex].hp*60/enemies[hitEnemyIndex].maxHp, 4);
		 }
		 else
		 {
			 // For type 5 (300 hp) three bands share the area clipped to x 105..165. With hp 250
			 // the green bar runs from -15 for 150 px and ends at 135, so 30 px show. With hp 150
			 // the blue bar runs from 45 for 90 px and also ends at 135. At 100 hp or less a
			 // yellow bar is drawn from 105.
			 if( enemies[hitEnemyIndex].hp>200 )
			 {
				 g.setClip(105, 26, 60, 5);
				 g.setColor(0x0000ff00);
				g.fillRect(-15,26, enemies[hitEnemyIndex].hp*60/100, 4);
			 }
			 else if( enemies[hitEnemyIndex].hp>100 )
			 {
				 g.setClip(105, 26, 60, 5);
				 g.setColor(0x000000ff);
				g.fillRect(45,26, enemies[hitEnemyIndex].hp*60/100, 4);
			 }
			 else
			 {
				 g.setColor(0x00ffff00);
				    g.fillRect(105,26, enemies[hitEnemyIndex].hp*60/100, 4);
			 }
		 }
		 
		 
	}

	/**
	 * The soft keys (-6 left, -7 right) are checked first; other codes go to the switch, where
	 * number keys and navigation codes share flags.
	 */
	public void keyPressed(int keyCode) {
		if (guardValue8 != SplashCanvas.keys[8]) {
			return;
		}
				 if (keyCode == -6) {
			this.softKeyLeftHeld = true;
		} else if (keyCode == -7) {
			this.softKeyRightHeld = true;
		} else {
			switch (keyCode) {
			case KEY_NUM9:
this.key9Held = true;
break;
			
			case KEY_NUM0:
				this.key0Held = true;
				break;
				
			case KEY_NUM1:
				this.key1Held = true;
				break;
			    case KEY_NUM3:
					this.key3Held = true;
					break;
			case KEY_NUM2:
			case -1: // navigation key up
				this.upHeld = true;
				break;
			case KEY_NUM4:
			case -3: // navigation key left
				this.leftHeld = true;
				break;
			case KEY_NUM8:
			case -2: // navigation key down
				this.downHeld = true;
				break;
				
			case KEY_NUM6:
			case -4: // navigation key right
				this.rightHeld = true;
				break;
			case KEY_NUM5:
			case -5: // navigation key select
				this.fireHeld = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Clears held flags for directions, fire and keys 1, 3 and 9. Keys 0 and the soft keys are
	 * one-shot and are cleared where they are consumed.
	 */
	public void keyReleased(int keyCode) {
		if (guardValue9 != SplashCanvas.keys[9]) {
			return;
		}
		switch (keyCode) {
		case KEY_NUM2:
		case -1:
			this.upHeld = false;
			break;
			
			 case KEY_NUM1:
					this.key1Held = false;
					break;
 case KEY_NUM3:
					this.key3Held = false;
					break;
		case KEY_NUM9:
		this.key9Held = false;
		break;
		case KEY_NUM4:
		case -3:
			this.leftHeld = false;
			break;
		case KEY_NUM8:
		case -2:
			this.downHeld = false;
			break;
		case KEY_NUM6:
		case -4:
			this.rightHeld = false;
			break;
		case KEY_NUM5:
		case -5:
			this.fireHeld = false;
			
			break;
		default:
			break;
		}
	}

	/**
	 * Runs forever on the thread started by the constructor. serviceRepaints blocks until paint
	 * has finished, so the next update never runs while a frame is being drawn.
	 */
	public void run() {
		if (guardValue11 != SplashCanvas.keys[11]) {
			return;
		}
		while(true)
		{
				long sleepTime = 20L;
				long frameTime = System.currentTimeMillis();
				update();
				frameTime = System.currentTimeMillis() - frameTime;
				// The sleep is a full 20 ms whenever update took less than 20 ms, so a frame lasts
				// about 20 ms plus the update time. A slower update skips the sleep.
				if (frameTime < sleepTime) {
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
				repaint();
				serviceRepaints();
		}
	}

	/**
	 * update calls this once per frame with loadProgress 0, 1, 2 and so on. Step 0 must come first
	 * because it creates the arrays that steps 1 to 5 fill. Steps 8 and 9 do nothing, and step 10
	 * ends loading by moving to the title. An IOException is printed, and the step still counts as
	 * done.
	 */
	public void loadStage(int type) {
		if (guardValue11 != SplashCanvas.keys[11]) {
			return;
		}

			try {
				switch (type) {
				case 0: {
					this.player = new Player();
					Player.lives = 2;
					this.scrolling = true;
					this.level = 1;
                    this.random = new Random();
					this.map = new MapData(this.level+".map");
					this.tileImages = new Image[2];
					this.playerImages = new Image[11];
					this.enemyImages = new Image[35];
					this.frontImage = Image.createImage("/imgForntUI.png" );
					this.goImage = Image.createImage( "/gogogo.png" );
					break;
				}
				case 1: {
					for (int i = 0; i < this.tileImages.length; i++) {
						this.tileImages[i] = Image.createImage("/t1" + i + ".png");
					}
					break;
				}

				case 2: {
					for (int i = 0; i < this.playerImages.length; i++) {
						this.playerImages[i] = Image.createImage("/a" + (i + 1) + ".png");
					}
					break;
				}
				case 3: {
					// enemyImages.length / 5 is 35 / 5 = 7 images per type. Steps 3, 4 and 5 fill
					// slots 0..6 (type 1), 14..20 (type 3) and 28..34 (type 5), the types named in
					// the level tables.
					for (int i = 0; i < this.enemyImages.length/5; i++) {
						this.enemyImages[i] = Image.createImage("/c" + (i+1) + ".png");
					}
					break;
				}

				case 4:
					for (int i = 0; i < this.enemyImages.length/5; i++) {
						this.enemyImages[i+14] = Image.createImage("/b" + (i+1) + ".png");
					}
					break;
				case 5: {
					for (int i = 0; i < this.enemyImages.length/5; i++) {
						this.enemyImages[i+28] = Image.createImage("/f" + (i+1) + ".png");
					}
					break;
				}

				case 6: {
					this.iconImage = Image.createImage("/manIcon.png");
					this.backgroundImage = Image.createImage("/back1.png");
					this.bloodImage= Image.createImage("/blood.png");

					break;
				}
				case 7: {
					this.enemies = null;
                    // Creates the pool of 10 enemy slots, each starting with whatever type Enemy's
                    // constructor gives it.
                    this.enemies = new Enemy[10];

					for (int i = 0; i < this.enemies.length; i++) {
						this.enemies[i] = new Enemy();
					}
					break;
				}

				case 10: {
					this.gameState = 0;
					break;
				}
				default:
					break;
				}
			} catch (IOException e) {
e.printStackTrace();
			}
	
	}
	/**
	 * Advances the frame counter and runs the current phase. State 1 handles the soft keys first;
	 * the player and enemies update only when neither soft key was consumed this frame and the
	 * game is not paused.
	 */
	private void update() {
		if (guardValue9 != SplashCanvas.keys[9]) {
			return;
		}
		
		this.frameCount++;
		
		if (this.gameState == 1) {  
			//游戏过程
			if (this.softKeyLeftHeld) {
				this.softKeyLeftHeld = false;
				MenuCanvas2.wrapAllItems =true;
				KingoffMidlet.display.setCurrent(MenuCanvas2.getInstance());
			} else if (this.softKeyRightHeld) {
				this.softKeyRightHeld = false;
				this.paused = !this.paused;
			} else if (!this.paused) {
				updatePlayer();
				updateEnemies();

			}
			// Reset on every play frame, so the one-time menu switch in states 2 and 3 is armed
			// again for the next game.
			this.transitionCount = 0;
		} 
		else if(this.gameState==-1)
		{
             // Runs the loading step for the current progress value, then moves on to the next
             // step.
             loadStage(loadProgress);
                
		         loadProgress++;
		}
		else if( this.gameState==0)
		{
			if (this.fireHeld) {
				this.fireHeld = false;
				gameState = 1;
			
			}
		}
		else if(this.gameState==3)
		{
			if( gameOverDelay>0 )
			{
				  this.gameOverDelay--;
				  // A left soft-key press during the game-over countdown is discarded, so it
				  // cannot act later.
				  this.softKeyLeftHeld=false;
			}
			else
			{
				  // After the countdown the menu is told the game was lost, and the display
				  // switches to it only once because of transitionCount.
				  MenuCanvas2.gameLost=true;
				  MenuCanvas2.wrapAllItems =false;     
				  if( transitionCount<1 )
				  {
				  KingoffMidlet.display.setCurrent(MenuCanvas2.getInstance());
				  transitionCount++;
				  }
			}	
		}
		else if(this.gameState==2)
		{
			if( victoryDelay>0 )
			{
				  this.victoryDelay--;
			}
			else
			{
			
				  MenuCanvas2.wrapAllItems =false;
				  if( transitionCount<1 )
				  {
				  KingoffMidlet.display.setCurrent(MenuCanvas2.getInstance());
				  transitionCount++;
				  }
			}	
		}
		else if(this.gameState==4)
		{
			if( levelClearDelay>0 )
			{
				  this.levelClearDelay--;
			}
			else
			{
				// Moves to the next level: the player returns to x 0 with full health, the title
				// state shows the new level number, and the map loads from a name such as "2.map".
				// Levels 2 and 3 swap in their own tile and background images.
				this.level++;
				
				                Player.x = 0;
								Player.health = 100;
								this.gameState = 0;
								
								this.map = new MapData( this.level+".map");
				if( this.level==2 )
				{
					this.clearImages();
					this.loadLevel2Images();
				}
				else if( this.level==3 )
				{
					this.clearLevelImages();
					this.loadLevel3Images();
				}
			}	

		}
		

	}

	/**
	 * States 0 and 2 accept input; every other state runs its timer out and then returns to 0. The
	 * direction keys and fire are exclusive in the order left, right, up, down, fire, key 0. Keys
	 * 9, 1 and 3 are checked afterwards and can override the state set above.
	 */
	private void updatePlayer() {
		if (guardValue10 != SplashCanvas.keys[10]) {
			return;
		}
		if( Player.invulnTimer>0 )
		{
			Player.invulnTimer--;
		}
	
		
		if( Player.state ==0 || Player.state ==2  )
		{	
			
			// Resetting to 0 first means the walking state 2 lasts only while a direction key is
			// held.
			Player.state =0;
			if ( Player.cooldown > 0 ) 
				Player.cooldown--;
			
			if( leftHeld )
			{
				// Walking reloads stateTimer to 6 when it hits 0 and then decrements, so it cycles
				// 5..0 and drives the two-image walk animation.
				if ( Player.stateTimer==0 )
				Player.stateTimer=6;
			    Player.state=2;
				if( Player.stateTimer>0 )
					Player.stateTimer--;
				if( Player.facing ==1 )
					Player.facing=0;
				
				if( Player.x >2  )
				    Player.x-=4;
			}
			else if( rightHeld )
			{
				if ( Player.stateTimer==0 )
					Player.stateTimer=6;
				Player.state=2;
				if( Player.stateTimer>0 )
					Player.stateTimer--;
				if( Player.facing ==0 )
			    Player.facing=1;
				
				// Once the player reaches the centre, 120 - 44 / 2 = 98 with the default width of
				// 44, holding right scrolls the map 4 px per frame instead of moving the player.
				if( scrolling&&Player.x >= (screenWidth / 2) - (Player.width / 2)) {
				
				map.scrollX -=4;
				// Scrolling stops each time the scroll reaches a whole screen width. For example,
				// scrollX = -240 gives screen index 1, so level 1 expects level1Counts[1] = 2 enemies
				// before scrolling resumes.
				if ( (-map.scrollX) % screenWidth == 0 ) 
				{
					this.scrolling=false;
					if ( this.level == 1 )
						spawnCount = level1Counts[(-map.scrollX) / screenWidth];
					else if ( this.level == 2 )
						spawnCount = level2Counts[(-map.scrollX) / screenWidth];
					else if ( this.level == 3 )
						spawnCount = level3Counts[(-map.scrollX) / screenWidth];
					this.remainingSpawns = this.spawnCount;
				}
				// Scrolling advances 4 px at a time, so the level ends at a scroll of 604. Levels
				// 1 and 2 go to the level-clear state, and level 3 goes to victory.
				if ( (-map.scrollX) >600&&level==1 ) {
					this.gameState = 4;
					this.levelClearDelay=100;
				} else if ( (-map.scrollX) >600&&level==2 ) {
						this.gameState = 4;
						this.levelClearDelay=100;
					} else if ( (-map.scrollX) >600&&level==3 ) {
					this.gameState = 2;
					this.victoryDelay=100;
				}
				} else {
			// While the map cannot scroll, the player walks right up to x 208 (240 - 32).
			if( Player.x  <(screenWidth-32)||(scrolling&&Player.x<(screenWidth/2)-(Player.width/2)) )
			    Player.x+=4;
				}
			}
			else if( upHeld )
			{
				if ( Player.stateTimer==0 )
					Player.stateTimer=6;
				Player.state=2;
				if( Player.stateTimer>0 )
					Player.stateTimer--;
				
				// Vertical movement is limited to the band between y 140 and screenHeight - 10.
				// Each limit is checked before the 4 px step.
				if( Player.y  >140 )
				    Player.y-=4;
			}
			else if( downHeld )
			{
				if ( Player.stateTimer==0 )
					Player.stateTimer=6;
				Player.state=2;
				if( Player.stateTimer>0 )
					Player.stateTimer--;
				
				if( Player.y  <(screenHeight-10) )
				    Player.y+=4;
			}  
			else if( fireHeld )
			{
				fireHeld = false;
				//连击不足9次时普通攻击,否则重攻击
				if( Player.combo<9 )
					  Player.state=1;
				else 
				  Player.state=5;
				  Player.stateTimer=9;
			}
			else if( key0Held )
			{
				key0Held=false;
				
				  // Jump arc: velocity starts at -10 and each of the 19 frames adds 1 before
				  // moving. The steps are -9 through 9, which sum to 0, so the player lands on the
				  // starting y.
				  Player.state=3;
				  Player.stateTimer=19;
				  Player.velocity=-10;
			}
			
			// The state 9 attack needs more than 5 health because it costs 5 when it ends.
			if( key9Held&&Player.health>5 )
			{
				key9Held=false;
				
				  Player.state=9;
				  Player.stateTimer=8;
				  Player.velocity=-10;
			}
			
			if( key1Held )
			{
				key1Held=false;
				
				  Player.state=10;
				  Player.stateTimer=19;
				  Player.velocity=-10;
			}
			if( key3Held )
			{
				key3Held=false;
				
				  Player.state=11;
				  Player.stateTimer=19;
				  Player.velocity=-10;
			}
	
			
		}
		else if( Player.state ==1)//普通攻击
		{
			if( Player.stateTimer>0 )
				Player.stateTimer--;
			else{
				Player.state =0;
				// After a light attack, cooldown 3 delays the clearing of hitThisFrame in
				// updateEnemies for a few frames, so the combo can carry between attacks.
				Player.cooldown = 3;
			}
			
		}
		else if( Player.state ==3 )//跳跃普攻
		{
			if( Player.stateTimer>0 )
			{
				Player.stateTimer--;
				Player.velocity++;
				Player.y+=Player.velocity;
				if ( leftHeld && Player.x > 0 ) {
					Player.x -= 1;
				} else if ( rightHeld && Player.x < screenWidth - Player.width ) {
					Player.x += 1;
				} else if ( fireHeld )
					Player.state = 8;
			}
			else
				Player.state =0;
			
		}
		else if( Player.state ==5 )//重攻击
		{
			if( Player.stateTimer>0 )
				Player.stateTimer--;
			else{
				// A finished heavy attack resets the combo, so the next fire press is a light
				// attack again.
				Player.combo=0;
				Player.state =0;
			}
			
		}
		else if( Player.state ==9 ) //超重击
		{
			if( Player.stateTimer>0 )
				Player.stateTimer--;
			else{
				// The 5 health cost is taken when the attack ends and can kill the player.
				Player.health-=5;
				if( Player.health<=0 )
				{
					Player.state =7;
					Player.stateTimer=10;
				}
				else
				{
				Player.state =0;
				Player.cooldown =3;
				}
			}
			
		}
		else if( Player.state ==10 )//后跳空接
		{
			if( Player.stateTimer>0 )
			{
				// Back jump forces facing 0 and drifts 2 px left each frame; holding left adds 2
				// px more.
				Player.facing=0;
				Player.stateTimer--;
				Player.velocity++;
				Player.y+=Player.velocity;
				if (Player.x>0)
					Player.x-=2;
				if ( leftHeld && Player.x > 0 ) {
					Player.x -= 2;
				} else if ( rightHeld && Player.x < screenWidth - Player.width ) {
					Player.x += 2;
				} else if ( fireHeld )
					Player.state = 8;
			}
			else
				Player.state =0;
			
		}
		else if( Player.state ==11 )//前跳空接
		{
			if( Player.stateTimer>0 )
			{
				// Forward jump forces facing 1 and drifts 2 px right each frame while x is below
				// 210.
				Player.facing=1;
				Player.stateTimer--;
				Player.velocity++;
				Player.y+=Player.velocity;
				if( Player.x  <(screenWidth-30))
				    Player.x+=2;
				if ( leftHeld && Player.x > 0 ) {
					Player.x -= 2;
				} else if ( rightHeld && Player.x < screenWidth - Player.width ) {
					Player.x += 2;
				} else if ( fireHeld )
					Player.state = 8;
			}
			else
				Player.state =0;
			
		}
		else if( Player.state ==4 )//被打
		{
			if( Player.stateTimer>0 )
			{
			Player.stateTimer--;
			// Hurt knock-back moves the player 1 px per frame away from the side it faces, for the
			// 6 frames set when the hit landed.
			if( Player.facing==1&&Player.x>0 )
			Player.x-=1;
			else if( Player.facing==0&&Player.x<screenWidth-Player.width )
			Player.x+=1;
			}
			else
				Player.state =0;
			
		}
		else if( Player.state==8 )//跳跃后空接
		{
			if( Player.stateTimer>0 )
			{
				Player.stateTimer--;
				Player.velocity++;
				Player.y+=Player.velocity;
				if ( leftHeld && Player.x > 0 ) {
					Player.x -= 1;
				} else if ( rightHeld && Player.x < screenWidth - Player.width ) {
					Player.x += 1;
				}
			}
			else
				Player.state =0;
			
		}	
		else if( Player.state ==7 )//死亡
        {
			if( Player.stateTimer>0 )
			Player.stateTimer--;
			else{
			// Death is resolved after the 10-frame dying timer runs out.
			onPlayerDeath();
			}
		}		
	}

	/**
	 * While the map is stopped, this spawns the stop's enemies, then moves each live enemy and
	 * resolves hits in both directions. Finally it updates the combo: each frame with hitThisFrame
	 * set adds one, and any frame without it resets to 0.
	 */
	private void updateEnemies() {
		if (guardValue10 != SplashCanvas.keys[10]) {
			return;
		}
			 if( scrolling==false )
		    {
				// Scrolling resumes as soon as every enemy counted for this stop has been freed.
				if ( this.spawnCount == 0 ) {
					scrolling = true;
				}
				
							if ( this.remainingSpawns > 0 ) {
	     				 if ( this.level == 1 )
								spawnWave( this.level1Types[(-map.scrollX) / screenWidth], this.level1Counts[(-map.scrollX) / screenWidth] );
	                        else if ( this.level == 2 )
								spawnWave( this.level2Types[(-map.scrollX) / screenWidth], this.level2Counts[(-map.scrollX) / screenWidth] );
							else if ( this.level == 3 )
								    spawnWave( this.level3Types[(-map.scrollX) / screenWidth], this.level3Counts[(-map.scrollX) / screenWidth] );
							}
		     		}
			 
			 // hitThisFrame is cleared only when cooldown is 0, so the combo is not broken between
			 // attacks while the cooldown runs.
			 if( Player.cooldown==0 )
			    	  Player.hitThisFrame =false;
		     
			 for(int i = 0; i < this.enemies.length; i++) {
					if(this.enemies[i].type != 0) {
                            Enemy e = this.enemies[i];  
                            if( Player.y+Player.height>e.y+e.height )
                            {
                            	enemyBehindPlayer=true;
                            }
                            else
                            {
                            	enemyBehindPlayer=false;
                            }
                            // Reach is 60 px when the enemy faces 1 and 30 px otherwise, and 100
                            // px while the player is in state 9.
                            if( e.facing==1 )
                            	enemyReach=60;
                            else
                            	enemyReach=30;
                            if( Player.state ==9  )
				    	  enemyReach = 100;

				// A player hit needs the feet within 15 px vertically and within reach
				// horizontally, overlapping boxes, an enemy that is neither dying nor knocked, and
				// the enemy on the side the player faces.
				if( Math.abs(e.y-Player.y)<15&&Math.abs(e.x-Player.x)<enemyReach && e.state != 7 &&e.state != 6&& e.x < Player.x + Player.width
		    			 && e.x + e.width > Player.x
		    			 && e.y < Player.y + Player.height
		    			 && e.y + e.height > Player.y
		    			 &&((Player.facing ==1&& e.x >= Player.x )||(Player.facing ==0&& e.x <= Player.x+10)) ){
					  // A light attack deals damage on each overlapping frame unless the enemy is
					  // already hurt (state 4), which lasts 3 ticks. A type 1 enemy with 40 hp
					  // takes 8 hits of damage 5.
					  if( Player.state==1 )
					  {
						  Player.hitThisFrame = true;
						  
							  if( e.state!=4 )
							  {
								  e.hp-=Player.damage;
								  if( e.hp<=0 )
								  {
									  	e.state =7;
										e.timer=15;
								  }
								  else
								  {
									  e.timer=3;
								       e.state=4;
								       hitEnemyIndex = i;
								  }
							  }
					  }
					  else if( Player.state ==5||Player.state == 8 ){
						  // Heavy and jump-recovery attacks land only on the tick where stateTimer
						  // is 1. They deal double damage and knock the enemy up with vy -6 for 19
						  // ticks.
						  if( (Player.stateTimer==1)  ){
							  if( e.state!=4 )
							  {
								  e.hp-=2*Player.damage;
								  if( e.hp<=0 )
								  {
									  	e.state =7;
										e.timer=15;
								  }
								  else
								  {
									  e.timer=19;
								       e.state=6;
								       e.vy=-6;
								  }
								  hitEnemyIndex = i;
							  }
					  
						  }
					  }
					  else if( Player.state == 9 ){
						  // State 9 also lands only on stateTimer 1 and deals triple damage.
						  if( (Player.stateTimer==1)   )
							  if( e.state!=4 )
							  {
								  e.hp-=3*Player.damage;
								  if( e.hp<=0 )
								  {
									  	e.state =7;
										e.timer=15;
								  }
								  else
								  {
									  e.timer=19;
								       e.state=6;
								       e.vy=-6;
								  }
								  hitEnemyIndex = i;
							  }
					  }
				}
				
					
					 // When an enemy's timer reaches 0, a knocked enemy is nudged 1 px and a dead
					 // one frees its slot and reduces spawnCount. Any slot handled here then gets
					 // a random next state.
					 if( e.timer== 0 )
				        {
					              if( e.state==6 )
					              {
					            	  if( Player.facing==1 )
					            		  e.y+=1;
					            	  else
					            		  e.y-=1;
					              }
					              else if( e.state==7 )
					              {
					            	  e.type=0;
					            	  spawnCount--;
					              }
					        	   
					        	   // The unsigned shift makes the value non-negative, so % 10
					        	   // gives 0..9. That means 20% state 0 for 40 ticks, 60% walking
					        	   // for 20 ticks, and 20% attacking for 9 ticks.
					        	   int stateRandom=random.nextInt()>>>1;
					        	   if( stateRandom%10<2 )
							        {
							        		e.state=0;
							        		e.timer=40;
							        }
							        else if( stateRandom%10<8 )
							        {
							        		e.state=2;
							        		e.timer=20;
							        }
							        else if( stateRandom%10<10 )
							        { 	
							        	e.state=1;
							        	e.timer=9;
							        }

				        }
					        
				        else
				        {
	                   	 if( e.state ==2  )
	                   	 {
	                   		int stateRandom=random.nextInt()>>>1;
	                   		 // Values 4..9 (60%) step toward the player horizontally. Values 0..6
	                   		 // (70%) step vertically, so 4..6 move on both axes. Type 5 moves 3 px
	                   		 // on the value 4 horizontally and 6 vertically.
	                   		 if( stateRandom%10>3 )
	                   		 {
	                   			 if( Player.x<e.x   )
	                      		 {
	                      			 if( e.type!=5 )
	                      			    e.x-=1;
	                      			 else
	                      				 e.x-=stateRandom%10==4?3:1;
	                      			 e.facing =0;
	                      		 }
	                      		 else
	                      		 {
	                      			if( e.type!=5 )
	                      			  e.x+=1;
	                      			else
	                      			  e.x+=stateRandom%10==4?3:1;
	                      			e.facing =1;
	                      		 }
	                   		 }
	                   		
	                   		  if( stateRandom%10<7 )
	                   		  {
	                   			   if( Player.y < e.y )
	                        		 {
	                        			 if( e.type!=5 )
	                        			   e.y-=1;
	                        			 else
	                        				 e.y-=stateRandom%10==6?3:1;
	                        		 }
	                        		 else if( Player.y>e.y&&e.y<screenHeight-e.height+10 )
	                        		 {
	                        			 if( e.type!=5 )
	                        			    e.y+=1;
	                        			 else
	                        				 e.y+=stateRandom%10==6?3:1;
	                        		 }
	                   		  }
	                   		 
	                   		 
	                   	 }
	                   	else if( e.state !=0 )
	                   	{
	                   			// A hurt enemy slides 1 px per tick away from the way it faces.
	                   			if( e.state==4 )
	                   			{
	                   				if( e.facing==0 )
	                   					e.x+=1;
	                   				else
	                   					e.x-=1;
	                   			}
	                   			else if( e.state ==1)
	                   			{
	                   				// An enemy attack hurts only on timer ticks 4 and 8, so one
	                   				// 9-tick attack can land twice. The player is immune while in
	                   				// state 9 and while invulnerable.
	                   				if ( Math.abs(e.y-Player.y)<40 && Math.abs(e.x-Player.x)<40 && Player.state != 9 && Player.invulnTimer == 0 && ( e.timer==4||e.timer==8 ) && e.x < Player.x + Player.width
		                     			 && e.x + e.width > Player.x
		                     			 && e.y < Player.y + Player.height
		                     			 && e.y + e.height > Player.y
		                     			 &&((Player.facing ==1&& e.x >= Player.x )||(Player.facing ==0&& e.x <= Player.x)) ){
	                   					Player.health-=e.damage;
	                   					 Player.state=4;
	                   					 Player.stateTimer=6;
	                   					 if(Player.health<=0)
	            						  {
	            							  Player.state=7;
	            							  Player.stateTimer=10;
	            						  }
	                               }
	                   				
	                   			}
	                   			else if( e.state ==6 )
	                   			{
	                   					        // The knock-back arc runs while the timer is above
	                   					        // 5, which is ticks 19 down to 6. That applies vy -6
	                   					        // through 7 over 14 ticks, so the enemy ends 7 px
	                   					        // lower than it started.
	                   					        if( e.timer>5 )
	        	                   			{
	        	                   				e.y+=e.vy;
	        	                   				e.vy++;
	        	                   			    if( e.facing==1 )
	        	                   				  e.x-=1;
	        	                   			    else
	        	                   					e.x+=1;
	        	                   			}
	                   			}
	                   			else if( e.state ==7 )
	                   			{
	                   				// 死亡中只计时
	                   			}
	                   	}
	                   	
	                   		 // Every state except an expired timer counts down here, including
	                   		 // state 0, which does nothing else.
	                   		 e.timer--;
	                   	}
				}
			}
		    
		if ( Player.hitThisFrame ) {
			Player.combo++;
		}
		else{
			Player.combo=0;
		}
			
		
	}
	
	/**
	 * Counts one spawn off remainingSpawns and places one enemy of the given type.
	 */
	private void spawnWave( int type, int count  ) {
		
		
		if (guardValue9 != SplashCanvas.keys[9]) {
			return;
		}
		this.remainingSpawns--;
		spawnEnemy( type );
	
	}
	/**
	 * Fills the first free slot and returns it, or returns null when all slots are in use; the
	 * spawn counted by spawnWave is not retried.
	 */
	private Enemy spawnEnemy( int type ) {
		if (guardValue12 != SplashCanvas.keys[12]) {
			return null;
		}
			for ( int i = 0; i< enemies.length; i++ ) {
		
	  if( enemies[i].type==0 )
	  {
		  // x is -50 or 240, just off the left or right edge, picked by one random bit: (r % 2) *
		  // 290 - 50.
		  enemies[i].x=-50+(random.nextInt()>>>1)%2*(screenWidth+50);
		  // The spawn foot line is random within the bottom 72 px, y 248..319, so paint's row scan
		  // reaches it.
		  enemies[i].y=(random.nextInt()>>>1)%72+screenHeight-72;
		  enemies[i].type=type;
		  enemies[i].state=2;
		  enemies[i].facing=0;
		  // Stats by type: hp, maxHp and damage of 40/10, 60/12, 70/13 and 50/8 for types 1 to 4,
		  // and 300/14 for type 5. Any other type keeps the values left in the slot.
		  if( enemies[i].type==1 )
		  {
			  enemies[i].hp=40;
			  enemies[i].maxHp=40;
                 enemies[i].damage=10;
			    enemies[i].label="";
		  }
		
		  else if( enemies[i].type==2 )
		  {
				  enemies[i].hp=60;
				  enemies[i].maxHp=60;
	                 enemies[i].damage=12;
	                 enemies[i].label="";
		  }
		  else if( enemies[i].type==3 )
		  {
			  enemies[i].hp=70;
			  enemies[i].maxHp=70;
                 enemies[i].damage=13;
                 enemies[i].label="";
			  
		  }
		  else if( enemies[i].type==4 )
		  {
			  enemies[i].hp=50;
			  enemies[i].maxHp=50;
                 enemies[i].damage=8;
                 enemies[i].label="";
			    
		  }
		  else if( enemies[i].type==5 )
		  {
			  enemies[i].hp=300;
			  enemies[i].maxHp=300;
                 enemies[i].damage=14;
                 enemies[i].label="";
		  }
		  enemies[i].width=42;
		  enemies[i].height=30;
		  return enemies[i];
	  }
		}
			return null;
		}
		
		
	/**
	 * With lives left, one life is spent, a new Player is created, and the player gets 40 frames
	 * of invulnerability. With none left, the game goes to the game-over state with a 100-frame
	 * delay.
	 */
	private void onPlayerDeath() {
		if (guardValue8 != SplashCanvas.keys[8]) {
			return;
		}
		
		if( Player.lives>0)
		{
			Player.lives--;
			player = new Player();
			// Each respawn sets damage back to Player's 4 and adds the level number to it.
			Player.damage += this.level;
			Player.invulnTimer = 40;
		}
		else
		{
			this.gameState=3;
			this.gameOverDelay=100;
		}
		
	}


	/**
	 * Draws the whole image flipped horizontally with its top-left corner at destX, destY. The
	 * anchor and mode arguments are not used.
	 */
	private static void drawMirrored(Graphics g, Image img, int destX, int destY, int anchor, int mode) {
		if (guardValue9 != SplashCanvas.keys[9]) {
			return;
		}
		// draw horizontally mirrored
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, destX, destY,0);
				
	}
	
	/**
	 * Drops the level's tile and background images and runs gc before the next level's set is
	 * loaded.
	 */
	private void clearImages()
	{
		if (guardValue9 != SplashCanvas.keys[9]) {
			return;
		}
		for (int i = 0; i < this.tileImages.length; i++) {
			this.tileImages[i] = null;
		}
		this.backgroundImage = null;
		System.gc();
	}
	/**
	 * Loads level 2's tiles t20 and t21 and back2. On an IOException the images not yet loaded
	 * stay null.
	 */
	private void loadLevel2Images()
	{
		if (guardValue13 != SplashCanvas.keys[13]) {
			return;
		}
		try {
		for (int i = 0; i < this.tileImages.length; i++) {
			this.tileImages[i] = Image.createImage("/t2"+i + ".png");
		}
		this.backgroundImage = Image.createImage("/back2.png");
		
		} catch (IOException e) {
		}
	}
	/**
	 * Same release as clearImages, used before level 3's images are loaded.
	 */
	private void clearLevelImages()
	{
		if (guardValue10 != SplashCanvas.keys[10]) {
			return;
		}
	
		for (int i = 0; i < this.tileImages.length; i++) {
			this.tileImages[i] = null;
		}
		this.backgroundImage=null;
		System.gc();
	
	}
	/**
	 * Loads level 3's tiles and background. On an IOException the images not yet loaded stay null.
	 */
	private void loadLevel3Images()
	{
		if (guardValue11 != SplashCanvas.keys[11]) {
			return;
		}
		
		try {
			for (int i = 0; i < this.tileImages.length; i++) {
				this.tileImages[i] = Image.createImage("/t3"+i + ".png");
			}
			this.backgroundImage = Image.createImage("/back3.png");
		} catch (IOException e) {
		}
	}


	/**
	 * Reloads level 1's tiles and background, plus the type 1 enemy images only where a slot is
	 * null. It then returns to the title at level 1 with the player's statics restored.
	 */
	private void resetGame() {
		if (guardValue12 != SplashCanvas.keys[12]) {
			return;
		}
		try {
			for (int i = 0; i < this.tileImages.length; i++) {
				this.tileImages[i] = Image.createImage("/t1" + i + ".png");
			}
			this.backgroundImage = Image.createImage("/back1.png");
			for (int i = 0; i < this.enemyImages.length / 5; i++) {
				if (this.enemyImages[i] == null) {
					this.enemyImages[i] = Image
							.createImage("/c" + (i + 1) + ".png");
				}
			}
		} catch (IOException e) {
		}

		this.gameState = 0;
		this.level = 1;
		this.map = new MapData(this.level+".map");
		Player.facing=1;
		Player.x = 0;
		Player.y = 150;
		Player.health = 100;
		Player.lives = 2;
		Player.damage = 5;
		Player.width = 44;
		Player.height = 35;
		Player.state =0;
		Player.invulnTimer = 40;
		this.gameOverDelay = 0;
		this.victoryDelay=0;
		this.levelClearDelay=0;
		this.softKeyRightHeld = false;
		this.paused = false;
		// Enemies are parked off-screen in state 7 with timer 0, which updateEnemies treats as
		// finished dying, so any slot that still has a type is freed on the next play frame.
		for (int i = 0; i < this.enemies.length; i++) {
			this.enemies[i].timer = 0;
			this.enemies[i].x = -100;
			this.enemies[i].y = -100;
			this.enemies[i].hp = 0;
			this.enemies[i].state = 7;
		}
	}


 /**
  * Each guarded method compares one of these values with the same-numbered entry of
  * SplashCanvas.keys and returns at once on a mismatch.
  */
 public static int guardValue8=36383;
public static int guardValue9=46503;
public static int guardValue10=59277;
public static int guardValue11=39770;
public static int guardValue12=43162;
public static int guardValue13=12551;
}
