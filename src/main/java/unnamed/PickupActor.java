/*
 * Collectible actor that picks an animation from its type and, on contact with a type-0 sprite,
 * asks GameView to apply it. Accepted types 3 and 4 enter state 150 and fly in screen space toward
 * the top-left HUD area before removing themselves. Other accepted types play a one-shot animation
 * in state 151 and are removed when it ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PickupActor extends Sprite
{
    public final void init(int pickupType, int pickupValue)
    {
        super.init(pickupType, pickupValue);
        // Unhandled types print a message and pass sequence -1 to the animation and box calls.
        int sequence = -1;

        switch (pickupType)
        {
        case 4:
            sequence = 205;
            break;
        case 5:
            sequence = 206;
            break;
        case 15:
            sequence = 202;
            break;
        case 16:
            sequence = 203;
            break;
        case 17:
            sequence = 204;
            break;
        case 3:
            sequence = 201;
            break;
        default:
            System.out.println((new StringBuffer()).append("Unhandled pickup type ").append(pickupType).toString());
        }

        playAnim(sequence);
        loadBox(sequence);
        setCollision(128, 2);
    }

    public final void onContact(Sprite sprite)
    {
        if (sprite.getType() != 0)
        {
            return;
        }

        switch (getState())
        {
        case 0:
            GameView gameview;
            if ((gameview = GameView.getInstance()).applyItem(getType()))
            {
                // Position is converted from world to screen coordinates and stored in 16.16 fixed
                // point, because from here on paint and updateState treat it as a screen position.
                if (type == 3 || type == 4)
                {
                    setState(150);
                    int scrollX = gameview.getMap().getWorldX();
                    int scrollY = gameview.getMap().getWorldY();
                    posX = gameview.toScreenX(posX, scrollX) << 16;
                    posY = gameview.toScreenY(posY, posZ, scrollY) << 16;
                    return;
                }

                playAnimOnce(207);
                setState(151);
            }

            break;

        default:
            break;
        }
    }

    public final void updateState(GameView gameview, int deltaMs)
    {
        if (getState() == 150)
        {
            int targetX = 16 << 16;
            int targetY = 32 << 16;
            // Either axis reaching its target ends the flight, even if the other axis still lags.
            if ((posX <= targetX) || (posY <= targetY))
            {
                gameview.playHudPickupAnim();
                clearFlags(2);
                markRemoved();
            } else {
                int deltaX = targetX - posX;
                int deltaY = targetY - posY;
                // The step is scaled by the elapsed milliseconds and divided by the remaining
                // distance, so the item moves along the straight line to the target.
                int dist = FixedMath.magnitude(deltaX, deltaY);
                int fraction = FixedMath.div(100 << 18, dist);
                fraction = FixedMath.mul(fraction, deltaMs << 6);
                posX += FixedMath.mul(fraction, deltaX);
                posY += FixedMath.mul(fraction, deltaY);
            }
        }
        else
        {
            super.updateState(gameview, deltaMs);
            // Removal waits until the one-shot animation started in onContact has finished.
            if ((getState() == 151) && !isAnimPlaying())
            {
              clearFlags(2);
              markRemoved();
            }
        }
    }

    public final boolean isStatic()
    {
        if (getState() == 150 || getState() == 151)
            return true;
        else
          return false;
    }

    public final void paint(Graphics g, int x, int y)
    {
        if (getState() == 150) {
            // While flying, the item draws at its own screen position and ignores the passed
            // coordinates.
            super.paint(g, posX >> 16, posY >> 16);
            return;
        }
        else
        {
            super.paint(g, x, y);
            return;
        }
    }

    public final void drawShadow(Graphics g, int x, int y)
    {
        if (getState() != 150)
          super.drawShadow(g, x, y);
    }
}
