package unnamed;

public class Stats {
    public int flags;
    public int count;
    public int lives;
    public int jumps;
    public int health;
    public int damage;
    public int itemIndex;
    public int amount;
    public int gold;
    public int extra;
    public int bonus;
    public String label;
    public int kindCode;
}
