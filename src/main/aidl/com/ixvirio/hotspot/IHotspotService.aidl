package com.ixvirio.hotspot;

import android.location.Location;

/**
 * Binder interface of HotspotService, returned by its onBind and used through EasyWiFiManager.
 */
interface IHotspotService {
    String uuid();
    String version();
    boolean canLogout();
    void login();
    void testNetwork();
    void logout();
    int accountExists(in String emailAddress, in String password);
    boolean accountAddDevice();
    int accountCreate(in String username, in String password, boolean opt);
    int accountEdit(int smsCapable);
    boolean credentialAdd(int cpid, in String username, in String password);
    boolean credentialDelete(int cpid);
    boolean credentialEdit(int cpid, in String username, in String password);
    List locationSearch(in String bssid, double latitude, double longitude, double minLat,
            double minLong, double maxLat, double maxLong, int minScore, int pageSize,
            int pageNum, boolean extended, int width, int height, int clusterDistance);
    Map metaData(in String bssid, int venueId);
    float metaDataUpload(in String bssid, int venueId, in String name, in String location, int rating,
            in List<String> tags, in String comment, in String reportIssue, in String reportMessage,
            int reportCommentId);
    String hotspotMessage();
    boolean getEasyWiFiNetworkEnabled();
    boolean setEasyWiFiNetworkEnabled(boolean enable, boolean blocking);
    boolean isRadioControlEnabled();
    void setRadioControlEnabled(boolean enabled);
    boolean getCommunityMessageEnabled();
    boolean setCommunityMessageEnabled(boolean enable);
    boolean registrationIsComplete();
    boolean mapIsBroken();
    List history();
    List credentialList();
    List providerList(in String provider);
    void hideServiceNotification();
    void showServiceNotification();
    void postServiceNotification(in String msg, int icon, int action);
    void setLocationFix(in Location L);
    void clearLocationFix();
    boolean isBlacklisted(in String ssid, in String bssid);
    void setRegistration(int regState);
    void register(int regState);
    void connectTo(in String ssid, in String bssid, boolean bypassBL);
    void disableNetwork(in String ssid, in String bssid);
    String getTC(in String ssid, in String bssid);
    boolean acceptTC(in String ssid, in String bssid);
    boolean isInProfileDB(in String ssid, in String bssid);
    void emptyPreferredList(int maxEntries, boolean keepCurrent);
}
