/*
 * Pairs an owning SpriteNode with active and enabled flags and a float offset. The first two
 * constructors lower the shared static nextOffset by 0.00001 and take the result, so successive
 * states get -0.00001, -0.00002 and so on, while the third sets the offset outright.
 */
package app.autolight.dial;

public class DialState {
    public SpriteNode owner;
    public boolean active = false;
    public boolean enabled = false;
    public float offset;
    // each new state gets an offset slightly below the previous one
    public static float nextOffset = 0;
    public DialState(SpriteNode spriteNode)
    {
        nextOffset -= 0.00001f;
        offset = nextOffset;
        owner = spriteNode;
    }

    public DialState(SpriteNode spriteNode,
                     boolean active,
                     boolean enabled)
    {
        nextOffset -= 0.00001f;
        offset = nextOffset;
        this.owner = spriteNode;
        this.active = active;
        this.enabled = enabled;
    }

    public DialState(SpriteNode spriteNode,
                     float layerOffset,
                     boolean active,
                     boolean enabled)
    {
        offset = layerOffset;
        // Resets the shared counter as well, so states built afterwards continue just below this
        // offset.
        nextOffset = layerOffset;
        this.owner = spriteNode;
        this.active = active;
        this.enabled = enabled;
    }
}
