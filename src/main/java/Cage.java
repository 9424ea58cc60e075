/**
 * Base class for enclosures that keep balls inside. Subclasses supply a collision response that
 * changes a ball's velocity and reports the change, plus a position-only overlap test. The shared
 * methods apply that response to one ball, average it over a group of balls, or turn the energy
 * the ball lost or gained into damage.
 */
abstract class Cage extends ColliderColored
{
  abstract void draw();
  // collision detection and compute velocity after collision
  abstract boolean collisionNoDamage(BallMoving ball, Vector3dbl Rthat, WorkSpace tmp);
  // only collision detection
  abstract boolean collisionDetect(Point3dbl position, double ballRadius, WorkSpace tmp);
  // if return value is true, ball changes its velocity
  final boolean collisionNoDamage(BallMoving ball, WorkSpace tmp)
  {
    if(collisionNoDamage(ball, tmp.rThat, tmp)){
      ball.addVelocityPerSec(tmp.rThat);
      return true;
    }
    return false;
  }
  final boolean collisionNoDamage(Balls balls, WorkSpace tmp)
  {
    int numCollision = 0;
    // The sum is reset so it counts only this call's hits; balls flagged as through are skipped.
    tmp.rThatSum.set(0.0, 0.0, 0.0);
    for(int i = 0; i < balls.getSize(); i++){
      if( ! balls.getPart(i).isThrough() ){
        if(collisionNoDamage(balls.getPart(i), tmp.rThat, tmp)){
          numCollision += 1;
          tmp.rThatSum.add(tmp.rThat);
        }
      }
    }
    if(numCollision > 0){
      // The group velocity gets the mean change: two hits with changes (2,0,0) and (0,0,0) add
      // (1,0,0).
      balls.getVelocityPerSec().scaleAdd(1.0 / numCollision, tmp.rThatSum, balls.getVelocityPerSec());
      return true;
    }
    return false;
  }
  // if return value is not negative, ball changes its velocity
  final double collisionDamage(BallMoving ball, WorkSpace tmp)
  {
    // Energy is read before the call because the collision changes the ball's velocity.
    double energyBefore = ball.getEnergy();
    if(collisionNoDamage(ball, tmp)){
      double energyAfter = ball.getEnergy();
      if(Double.isNaN(energyAfter)){
        return 0.0;
      }
      // The absolute difference counts a gain the same as a loss. A NaN result gives 0 with no
      // damage, and -1 means no collision.
      double energyDiff = Math.abs(energyBefore - energyAfter);
      if(Double.isNaN(energyDiff)){
        return 0.0;
      }
      ball.damage(energyDiff);
      return energyDiff;
    }
    return -1.0;
  }
}
