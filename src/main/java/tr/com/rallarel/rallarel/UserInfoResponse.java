package tr.com.rallarel.rallarel;

/**
 * Represents a response from UserInfo API
 */
public class UserInfoResponse {
    public String FullName;
    public String Agency;
    public String Language;
    public String minVersion;
}
