/*
 * Holds one named WGS84 position, its altitude in metres, and nTime.
 */
package norvolin.handygpswearfree;

public class Waypoint {

    String sName;
    double dLatWGS84;
    double dLonWGS84;
    double dAltitudeInMetres;
    long nTime;

}
