/*
 * Public-field record for one unit as UnitListAdapter shows it; IsBlockable and IsSelected decide
 * whether the block buttons appear.
 */
package tr.com.rallarel.rallarel;

public class UnitResponse {

    public int Id;
    public String Name;
    public String RegistrationNo;
    public double Latitude;
    public double Longitude;

    public int TrackingStatus;

    public String StatusColor;

    public String StatusText;
    public String Region;
    public String UpdateTime;
    public double Heading;
    public double Speed;
    public boolean IsBlockable;
    public boolean IsSelected;
}
