/*
 * A Robocode tank that spins its radar until an enemy is scanned, then handles everything in the
 * scan event. Each scan turns the enemy's bearing and distance into map coordinates and picks a
 * bullet power from the distance. It then walks the enemy forward along its current heading to
 * predict where the bullet meets it, and aims and fires there. Meanwhile it strafes roughly
 * sideways to the enemy, reversing direction when the shared `back` countdown runs out.
 */
package miretix;

import java.awt.Color;
import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.HitWallEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class TopGun extends AdvancedRobot {

        /**
         * Scans left before the strafe direction flips; each reset draws a new value from 0 to 49.
         */
        int back = 20;
        /**
         * Sign of travel, either 1 or -1, multiplied into the distance in setAhead.
         */
        int oposite = 1;

        public void run() {
                setBodyColor(Color.darkGray);
                setBulletColor(Color.yellow);
                setGunColor(Color.red);
                setRadarColor(Color.white);
                setScanColor(Color.gray);
                setAdjustGunForRobotTurn(true);
                setAdjustRadarForGunTurn(true);
                setAdjustRadarForRobotTurn(true);

                while(true){
                        // Spins the radar a full circle while no scan has locked it;
                        // onScannedRobot then keeps it on the target.
                        turnRadarRightRadians(2*Math.PI);
                }
        }

        public void onHitWall(HitWallEvent e){
                // Turns a quarter circle, choosing right or left by the sign of the wall's
                // bearing.
                setTurnRightRadians( e.getBearingRadians() < 0 ? Math.PI/2 : -Math.PI/2);
                setAhead(80);
                execute();
        }

        @Override
        public void onScannedRobot(ScannedRobotEvent e) {

                double bullet_power;
                // Absolute angle is heading plus bearing; x uses sine because Robocode measures
                // angles clockwise from north.
                double abx = this.getX()+e.getDistance()* Math.sin(this.getHeadingRadians()+e.getBearingRadians());
                double aby = this.getY()+e.getDistance()* Math.cos(this.getHeadingRadians()+e.getBearingRadians());

                // Power falls linearly with distance, for example 3 at 0, 1.55 at 600 and 0.1 at
                // 1200.
                bullet_power= Rules.MAX_BULLET_POWER - (Rules.MAX_BULLET_POWER-Rules.MIN_BULLET_POWER)*(e.getDistance()/1200);
                if (this.getEnergy() < 20) bullet_power = bullet_power/2;

                int time = 1;
                double x1 = abx;
                double y1 = aby;
                double bullet_vel = Rules.getBulletSpeed(bullet_power);

                // Linear prediction: advance the target along its heading until the bullet could reach it
                while(time*bullet_vel < Point2D.Double.distance(this.getX(), this.getY(), x1, y1)){
                        x1 += Math.sin(e.getHeadingRadians()) * e.getVelocity();
                        y1 += Math.cos(e.getHeadingRadians()) * e.getVelocity();
                        time++;
                }

                double margin = 18.0;

                // Keeps the predicted point 18 units inside each wall, half a robot's width.
                x1 = Math.min(Math.max(margin, x1), this.getBattleFieldWidth() - margin);
                y1 = Math.min(Math.max(margin, y1), this.getBattleFieldHeight() - margin);

                setTurnRadarRightRadians( Utils.normalRelativeAngle(getHeadingRadians() + e.getBearingRadians() - getRadarHeadingRadians()));
                setTurnGunRightRadians( Utils.normalRelativeAngle( Utils.normalAbsoluteAngle( Math.atan2(x1 - getX(), y1 - getY())) - getGunHeadingRadians() ));

                // Fires only once the gun is within one tick's turn of the aim.
                if (Math.abs( getGunTurnRemainingRadians()) < Rules.GUN_TURN_RATE_RADIANS ) {
                        setFire(bullet_power);
                }

                if (getDistanceRemaining()>0 && e.getDistance()>500) {
                        // Steers about sideways to the enemy, with up to 45 degrees of random
                        // skew.
                        setTurnRightRadians(e.getBearingRadians() - Math.PI / 2 + Math.PI / 4 * Math.random());
                }else{
                        setTurnRightRadians(e.getBearingRadians() - Math.PI / 2 - Math.PI / 4 * Math.random());
                }

                back--;
                if(back < 0){
                        back = (int) (50* Math.random());
                        oposite *= -1 ;
                }

                // Extends the current run a hundredfold, or starts a random one when it has
                // stopped.
                setAhead(oposite * (getDistanceRemaining()>0 ? getDistanceRemaining() * 100 : Math.random() * 1000) );
                execute();
        }


}
