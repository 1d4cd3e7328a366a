package unnamed;

/**
 * All fields are static, so each new Player resets the shared values below. Fields it does not
 * set, such as lives, keep their current values.
 */
public class Player {
	 /**
	  * KingoffTest writes health and damage here directly during play.
	  */
	 public static boolean hitThisFrame;
	    public static int facing;
	    public static int cooldown;
	    public static int x;
	    public static int y;
	    public static int health;
	    public static int width;
	    public static int height;
	    public static int state;
	    public static int stateTimer;
	    public static int lives;
	    public static int damage;
	    public static int combo;
	    public static int velocity;
	    public static int invulnTimer;

	    /**
	     * The defaults here are a 44x35 player facing right at x 0, y 150, with 100 health, 4 damage
	     * and 40 ticks of invulnerability.
	     */
	    public Player() {
	        facing = 1;
	        x = 0;
	        y = 150;
	        health = 100;
	        damage = 4;
	        width = 44;
	        height = 35;
	        // Tests wait for state 0 between moves, and read 1 for an attack, 3 for a jump and 9
	        // for the special move.
	        state = 0;
	        invulnTimer = 40;
	    }
}
