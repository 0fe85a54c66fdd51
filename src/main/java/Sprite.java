/**
 * One slot of GameCanvas's shot or enemy table. state 0 marks a free slot; GameCanvas gives the
 * meaning of the other values.
 */
public final class Sprite {

    public int      state;
    public int      frame;
    /**
     * Pixel coordinates; the level's grid indexes them in cells of 16 each way.
     */
    public int      x;
    public int      y;
    public int      amount;          // shell height, or the damage number shown after a hit
    public int      health;
    public int      limitY;          // y where a shell explodes or a boss stops
    public int      peak;            // height a shell climbs to
}
