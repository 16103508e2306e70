/*
 * Steps a point from a start position to a target in whole-unit moves along the axis with the
 * longer distance, deriving the other coordinate from an integer slope. start fixes the endpoints
 * and takes the first step. advance adds steps, clamped to the axis length, and recomputes
 * currentX and currentY. Once the step count reaches the length, the point snaps exactly to the
 * target, which is what isReached tests.
 */
package unnamed;

public class Tween
{
  private int stepCount;
  public int targetX;
  public int targetY;
  private int startX;
  private int startY;
  public boolean loop;
  private int slope;
  private int intercept;
  public int duration;
  public int speed;
  private int dx;
  private int dy;
  private int length;
  public int currentX;
  public int currentY;

  public Tween(int duration, int speed, boolean loop)
  {
    this.stepCount = 0;
    this.targetX = 0;
    this.targetY = 0;
    this.startX = 0;
    this.startY = 0;
    this.loop = false;
    this.slope = 0;
    this.intercept = 0;

    this.duration = 0;
    this.speed = 0;

    this.dx = 0;
    this.dy = 0;
    this.length = 0;
    this.currentX = 0;
    this.currentY = 0;

    this.loop = loop;
    this.duration = duration;
    this.speed = speed;
  }

  public void start(int x, int y, int sx, int sy)
  {
    this.stepCount = 0;
    this.targetX = x;
    this.targetY = y;
    this.startX = sx;
    this.startY = sy;

    this.dx = (this.targetX - this.startX);
    this.dy = (this.targetY - this.startY);

    // A non-positive duration or speed puts the tween at its target at once, so isReached is true
    // right away.
    if ((this.duration <= 0) || (this.speed <= 0))
    {
      this.currentX = this.targetX;
      this.currentY = this.targetY;
      this.length = 0;
      this.stepCount = 0;
    }
    else {
      this.currentX = this.startX;
      this.currentY = this.startY;

      // length is the number of unit steps along the longer axis; (0,0) to (10,4) gives 10.
      if (Math.abs(this.dy) > Math.abs(this.dx))
        this.length = Math.abs(this.dy);
      else
        this.length = Math.abs(this.dx);

      // The first step of speed units is taken here, so the first position shown is already one
      // step from the start.
      computeSlope();
      advance(this.speed);
      computePosition();
    }
  }

  /**
   * The slope is the truncated integer ratio of the longer delta to the shorter one. From (0,0) to
   * (10,4) it is 10 / 4 = 2, one y unit per two x units.
   */
  private void computeSlope()
  {
    this.dx = (this.targetX - this.startX);
    this.dy = (this.targetY - this.startY);

    if (Math.abs(this.dy) > Math.abs(this.dx))
    {
      if (this.dx == 0)
        this.slope = 0;
      else
        this.slope = this.dy / this.dx;

      // intercept is taken from currentY, which start has just set to startY, giving the line
      // through the start point.
      this.intercept = (this.currentY - this.slope * this.startX);
    }
    else if (this.dy != 0)
    {
      this.slope = (this.dx / this.dy);
    }
    else
    {
      this.slope = 0;
    }
  }

  /**
   * The major axis moves stepCount units from the start, and the minor axis follows through the
   * slope, clamped so it never passes the target. From (0,0) to (10,4) at speed 3, steps 3, 6 and
   * 9 give (3,1), (6,3) and (9,4). Step 12 clamps to 10 and lands on (10,4).
   */
  private void computePosition()
  {
    if (Math.abs(this.dy) > Math.abs(this.dx))
    {
      if (this.stepCount >= this.length)
      {
        this.currentX = this.targetX;
        this.currentY = this.targetY;
      }
      else
      {
        if (this.startY < this.targetY)
          this.currentY = (this.startY + this.stepCount);
        else {
          this.currentY = (this.startY - this.stepCount);
        }
        if (this.slope != 0)
        {
          // x is recovered from the line y = slope * x + intercept. A zero slope, which comes from
          // dx 0, keeps x at the start.
          this.currentX = ((this.currentY - this.intercept) / this.slope);

          if ((this.currentX > this.targetX) && (this.startX < this.targetX))
            this.currentX = this.targetX;
          else if ((this.currentX < this.targetX) && (this.targetX < this.startX))
            this.currentX = this.targetX;
        }
        else
        {
          this.currentX = this.startX;
        }
      }
    }
    else
    {
      if (this.startX < this.targetX)
        this.currentX = (this.startX + this.stepCount);
      else {
        this.currentX = (this.startX - this.stepCount);
      }
      if (this.stepCount >= this.length)
      {
        this.currentX = this.targetX;
        this.currentY = this.targetY;
      }
      else if (this.slope != 0)
      {
        if (this.targetY > this.startY)
        {
          // y grows by one unit for every |slope| steps along x.
          this.currentY = (this.startY + this.stepCount / Math.abs(this.slope));

          if (this.currentY > this.targetY)
            this.currentY = this.targetY;
        }
        else
        {
          this.currentY = (this.startY - this.stepCount / Math.abs(this.slope));

          if (this.currentY < this.targetY)
            this.currentY = this.targetY;
        }
      }
    }
  }

  public void advance(int steps)
  {
    if (steps <= 0)
      return;

    this.stepCount += steps;

    // Clamping holds stepCount at length, where computePosition puts the point exactly on the
    // target.
    if (this.stepCount >= this.length)
    {
      this.stepCount = this.length;
    }

    computePosition();
  }

  public boolean isReached()
  {
    // The check uses exact equality, which holds once the step count reaches length or when the
    // tween started at its target.
    if ((this.currentX == this.targetX) && (this.currentY == this.targetY))
      return true;

    return false;
  }
}
