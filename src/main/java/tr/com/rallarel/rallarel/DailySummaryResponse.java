/*
 * Plain field holder for one unit's daily summary reply: position, speed, status, ignition times,
 * total distance and driver contact, with no logic.
 */
package tr.com.rallarel.rallarel;

/**
 * Represents a response from getdailysummary API
 */
public class DailySummaryResponse {
    public double Speed;
    public String Status;
    public String UpdateTime;
    public String Region;
    public String IgnitionOnTime;
    public String IgnitionOffTime;
    public double TotalKm;
    public double Latitude;
    public double Longitude;
    public String DriverName;
    public String DriverPhone;
}
