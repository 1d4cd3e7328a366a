/*
 * Holds one enemy's public fields: position, size, health, damage, facing, type, state and timer.
 * It has no behavior.
 */
package unnamed;

public class Enemy {
    public int state;
    public int timer;
    public int hp;
    public int vy;
    public int maxHp;
    public int damage;
    public int facing;
    public int x;
    public int y;
    public int width;
    public int height;
    public String label;
    public int type;
}
