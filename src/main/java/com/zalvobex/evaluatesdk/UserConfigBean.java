/*
 * Collects the values the host app put in the Intent, so that the page's getUserConfig call can be
 * answered with one GetUserConfig JSON object whose keys are these field names. There are only
 * setters: the object is written, serialized and never read back here.
 */
package com.zalvobex.evaluatesdk;

/** The GetUserConfig message: what the host app gave the screen in its Intent. */
public class UserConfigBean {
    private String userName;
    private String userId;
    private String bookId;
    private String unitId;
    private String practiceId;
    private String dataUrl;
    private String serverUrl;
    private String accessKey;
    private String accessToken;
    /**
     * stick is a String here, as in TurnToBean; the tests send values such as "1".
     */
    private String stick;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setPracticeId(String practiceId) {
        this.practiceId = practiceId;
    }

    public void setDataUrl(String dataUrl) {
        this.dataUrl = dataUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setStick(String stick) {
        this.stick = stick;
    }
}
