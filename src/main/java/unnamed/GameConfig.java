package unnamed;

/**
 * All settings are static, so each new GameConfig resets the shared values below. Fields it does
 * not set keep their current values.
 */
public class GameConfig {
	 public static boolean musicEnabled;
	    public static int difficulty;
	    public static int spawnDelay;
	    public static int score;
	    public static int startHealth;
	    public static int startPower;
	    public static int playerWidth;
	    public static int playerHeight;
	    public static int currentLevel;
	    public static int selectedStage;
	    public static int lives;
	    public static int bonusPoints;
	    public static int comboCount;
	    public static int bossHealth;
	    public static int enemyRange;

	    /**
	     * The defaults here are difficulty 1, 150 health, 100 power, 4 lives and a 44x35 player.
	     */
	    public GameConfig() {
	        difficulty = 1;
	        score = 0;
	        startHealth = 150;
	        startPower = 100;
	        lives = 4;
	        playerWidth = 44;
	        playerHeight = 35;
	        currentLevel = 0;
	        enemyRange = 40;
	    }
}
