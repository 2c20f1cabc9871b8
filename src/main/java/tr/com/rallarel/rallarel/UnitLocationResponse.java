/*
 * Public-field record for one unit's location: id, latitude, longitude and several short-named
 * values.
 */
package tr.com.rallarel.rallarel;

public class UnitLocationResponse {

    public int Id;

    public String Nm;

    /**
     * Latitude
     */
    public double Lt;

    /**
     * Longitude
     */
    public double Ln;


    public double Hd;


    public String Cl;

    public String St;
    /**
     * Boxed, so it can be null.
     */
    public Double Sp;
}
