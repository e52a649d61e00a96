/*
 * Keeps process-wide user settings in static fields: the storage root and its subfolders, ports
 * found at class load, per-service recording options, the license and a monthly recording count.
 * Getters that take a ConversationType dispatch to the matching service flag. getOptRecord
 * combines the monthly cap, the license and the service flag into one answer. Several getters
 * apply defaults or overrides on read, so the value returned can differ from the value stored.
 */
package com.ralrino;

import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.LicenseType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import org.apache.directory.daemon.AvailablePortFinder;

public class Settings {

    public static final String RECORDS_DIR_NAME = "records";

    public static final String LOGS_DIR_NAME = "logs";

    public static final String SNAP_DIR_NAME = "snapshots";

    /**
     * Lowest port tried when searching for MIC_PORT.
     */
    public static final int MIN_PORT = 8091;

    /**
     * First port found free at class load, searching upward from MIN_PORT.
     */
    public static int MIC_PORT = AvailablePortFinder.getNextAvailable(MIN_PORT);

    public static List<Integer> PORTS = new ArrayList<Integer>();

    static {
        // Each search starts one above the last port found, so the ten ports ascend and none
        // equals MIC_PORT. With 8091 to 8101 all free, MIC_PORT is 8091 and PORTS holds 8092 to
        // 8101. Ports are checked only at load, so another process can take one later.
        int port = MIC_PORT;
        for (int i = 0; i < 10; i++) {
            port = AvailablePortFinder.getNextAvailable(port + 1);
            PORTS.add(port);
        }
    }

    /**
     * Null until it is set or first read; the getter then fills in a platform default that ends in
     * a separator.
     */
    private static String storeRoot;

    private static int videoHeight;

    private static boolean optStartRecording;

    private static boolean optSendMsg;

    private static boolean optRecordChat;

    private static boolean optRecordVideo;

    private static boolean optSkypeOnTop;

    private static boolean optSkypeWindowRatio;

    /**
     * The only option that defaults to true; the other booleans start false.
     */
    private static boolean optUseSkypeAPI = true;

    private static boolean optRecordFacebook;

    private static boolean optFacebookStartRecording;

    private static boolean optFacebookRecordVideo;

    private static boolean optFacebookWindowRatio;

    private static boolean optRecordHangouts;

    private static boolean optHangoutsStartRecording;

    private static boolean optHangoutsRecordVideo;

    private static boolean optHangoutsWindowRatio;

    private static String optHangoutsId;

    private static boolean optRecordViber;

    private static boolean optViberStartRecording;

    private static boolean optViberRecordVideo;

    private static boolean optViberWindowRatio;

    private static LicenseType license;

    private static String email;

    /**
     * Null until set; read through getRecordsNumberThisMonth, which maps null to 0.
     */
    private static Long recordsNumberThisMonth;

    public static void setVideoHeight(int height) {

        videoHeight = height;
    }

    public static int getVideoHeight() {

        return videoHeight;
    }

    /**
     * getStoreFolder and the related getters append directly to this value, so a path given here
     * should end with a separator.
     */
    public static void setStoreRoot(String path) {

        storeRoot = path;
    }

    /**
     * On Windows the default is the file chooser's default folder plus the application name;
     * elsewhere it is Library/<application name> under the user's home. Both go through getPath,
     * so the result ends with a separator.
     */
    public static String getStoreRoot() {

        if (storeRoot == null) {
            if (SystemOS.isWindows()) {
                JFileChooser chooser = new JFileChooser();
                FileSystemView view = chooser.getFileSystemView();
                storeRoot = FileHelper.getPath(view.getDefaultDirectory().getPath()) + FileHelper.getPath(Constant.APP_NAME);
            } else {
                storeRoot = FileHelper.getPath(new File(
                        new File(System.getProperty("user.home"), "Library"),
                        Constant.APP_NAME
                ).getAbsolutePath());
            }
        }

        return storeRoot;
    }

    public static String getStoreFolder() {

        return getStoreRoot() + FileHelper.getPath(RECORDS_DIR_NAME);
    }

    public static String getLogsFolder() {

        return getStoreRoot() + FileHelper.getPath(LOGS_DIR_NAME);
    }

    public static String getSnapFolder() {

        return getStoreRoot() + FileHelper.getPath(SNAP_DIR_NAME);
    }

    /**
     * This no-argument form is the value used for the SKYPE case below.
     */
    public static boolean getOptRecordVideo() {

        return optRecordVideo;
    }

    /**
     * Types without a case return false; a null type throws NullPointerException from the switch.
     */
    public static boolean getOptRecordVideo(ConversationType type) {

        boolean result = false;

        switch (type) {
            case SKYPE:
                result = getOptRecordVideo();
                break;
            case FACEBOOK:
                result = getOptFacebookRecordVideo();
                break;
            case HANGOUTS:
                result = getOptHangoutsRecordVideo();
                break;
            case VIBER:
                result = getOptViberRecordVideo();
                break;
        }

        return result;
    }

    public static void setOptRecordVideo(boolean optRecordVideo) {

        Settings.optRecordVideo = optRecordVideo;
    }

    public static boolean getOptSkypeOnTop() {
        return optSkypeOnTop;
    }

    public static void setOptSkypeOnTop(boolean optSkypeOnTop) {
        Settings.optSkypeOnTop = optSkypeOnTop;
    }

    public static boolean getOptStartRecording() {
        return optStartRecording;
    }

    /**
     * Same dispatch rules as getOptRecordVideo(type).
     */
    public static boolean getOptStartRecording(ConversationType type) {

        boolean result = false;

        switch (type) {
            case SKYPE:
                result = getOptStartRecording();
                break;
            case FACEBOOK:
                result = getOptFacebookStartRecording();
                break;
            case HANGOUTS:
                result = getOptHangoutsStartRecording();
                break;
            case VIBER:
                result = getOptViberStartRecording();
                break;
        }

        return result;
    }

    /**
     * Non-PRO licenses are refused once the monthly count reaches MAX_RECORDS_PER_MONTH. For
     * example, with 30 recorded, 30 - 30 = 0, so the result is false before the type is checked.
     * After that, SKYPE always records, while the other services also need PRO or PREMIUM through
     * their getters.
     */
    public static boolean getOptRecord(ConversationType type) {

    	boolean result = false;
        
        if (!getLicense().equals(LicenseType.PRO)) {
        	if (Constant.MAX_RECORDS_PER_MONTH - getRecordsNumberThisMonth() <= 0) {
        		return false;
        	}
        }

        switch (type) {
            case SKYPE:
            	result = true;
                break;
            case FACEBOOK:
            	result = getOptRecordFacebook();
                break;
            case HANGOUTS:
            	result = getOptRecordHangouts();
                break;
            case VIBER:
            	result = getOptRecordViber();
                break;
        }
        
        return result;
    }
    
    public static void setOptStartRecording(boolean optStartRecording) {
        Settings.optStartRecording = optStartRecording;
    }

    public static boolean getOptSendMsg() {

        // Always false on macOS, whatever was stored.
        if (SystemOS.isMac()) {
            return false;
        }

        return optSendMsg;
    }

    public static void setOptSendMsg(boolean optSendMsg) {
        Settings.optSendMsg = optSendMsg;
    }

    public static boolean getOptRecordChat() {
        return optRecordChat;
    }

    public static void setOptRecordChat(boolean optRecordChat) {
        Settings.optRecordChat = optRecordChat;
    }

    /**
     * Same dispatch rules as getOptRecordVideo(type).
     */
    public static boolean getOptWindowRatio(ConversationType type) {

        boolean result = false;

        switch (type) {
            case SKYPE:
                result = getOptSkypeWindowRatio();
                break;
            case FACEBOOK:
                result = getOptFacebookWindowRatio();
                break;
            case HANGOUTS:
                result = getOptHangoutsWindowRatio();
                break;
            case VIBER:
                result = getOptViberWindowRatio();
                break;
        }

        return result;
    }

    public static boolean getOptSkypeWindowRatio() {

        return optSkypeWindowRatio;
    }

    public static void setOptSkypeWindowRatio(boolean optSkypeWindowRatio) {

        Settings.optSkypeWindowRatio = optSkypeWindowRatio;
    }

    public static boolean getOptUseSkypeAPI() {
        return optUseSkypeAPI;
    }

    public static void setOptUseSkypeAPI(boolean optUseSkypeAPI) {
        Settings.optUseSkypeAPI = optUseSkypeAPI;
    }

    public static boolean getOptRecordFacebook() {
        // The stored flag alone is not enough: any license other than PRO or PREMIUM turns it off
        // on read.
        return optRecordFacebook && (getLicense() == LicenseType.PRO || getLicense() == LicenseType.PREMIUM);
    }

    public static void setOptRecordFacebook(boolean optRecordFacebook) {
        Settings.optRecordFacebook = optRecordFacebook;
    }

    public static boolean getOptFacebookStartRecording() {
        return optFacebookStartRecording;
    }

    public static void setOptFacebookStartRecording(boolean optFacebookStartRecording) {
        Settings.optFacebookStartRecording = optFacebookStartRecording;
    }

    public static boolean getOptFacebookRecordVideo() {

        return optFacebookRecordVideo;
    }

    public static void setOptFacebookRecordVideo(boolean optFacebookRecordVideo) {

        Settings.optFacebookRecordVideo = optFacebookRecordVideo;
    }

    public static boolean getOptFacebookWindowRatio() {

        return optFacebookWindowRatio;
    }

    public static void setOptFacebookWindowRatio(boolean optFacebookWindowRatio) {

        Settings.optFacebookWindowRatio = optFacebookWindowRatio;
    }

    public static boolean getOptRecordHangouts() {

        // Same license gate as getOptRecordFacebook.
        return optRecordHangouts && (getLicense() == LicenseType.PRO || getLicense() == LicenseType.PREMIUM);
    }

    public static void setOptRecordHangouts(boolean optRecordHangouts) {

        Settings.optRecordHangouts = optRecordHangouts;
    }

    public static boolean getOptHangoutsStartRecording() {
        return optHangoutsStartRecording;
    }

    public static void setOptHangoutsStartRecording(boolean optHangoutsStartRecording) {
        Settings.optHangoutsStartRecording = optHangoutsStartRecording;
    }

    public static boolean getOptHangoutsRecordVideo() {

        return optHangoutsRecordVideo;
    }

    public static void setOptHangoutsRecordVideo(boolean optHangoutsRecordVideo) {

        Settings.optHangoutsRecordVideo = optHangoutsRecordVideo;
    }

    public static boolean getOptHangoutsWindowRatio() {

        return optHangoutsWindowRatio;
    }

    public static void setOptHangoutsWindowRatio(boolean optHangoutsWindowRatio) {

        Settings.optHangoutsWindowRatio = optHangoutsWindowRatio;
    }

    public static String getOptHangoutsId() {
        return optHangoutsId;
    }

    public static void setOptHangoutsId(String optHangoutsId) {
        Settings.optHangoutsId = optHangoutsId;
    }

    public static boolean getOptRecordViber() {
        // Same license gate as getOptRecordFacebook.
        return optRecordViber && (getLicense() == LicenseType.PRO || getLicense() == LicenseType.PREMIUM);
    }

    public static void setOptRecordViber(boolean optRecordViber) {
        Settings.optRecordViber = optRecordViber;
    }

    public static boolean getOptViberStartRecording() {
        return optViberStartRecording;
    }

    public static void setOptViberStartRecording(boolean optViberStartRecording) {
        Settings.optViberStartRecording = optViberStartRecording;
    }

    public static boolean getOptViberRecordVideo() {

        return optViberRecordVideo;
    }

    public static void setOptViberRecordVideo(boolean optViberRecordVideo) {

        Settings.optViberRecordVideo = optViberRecordVideo;
    }

    public static boolean getOptViberWindowRatio() {
        return optViberWindowRatio;
    }

    public static void setOptViberWindowRatio(boolean optViberWindowRatio) {
        Settings.optViberWindowRatio = optViberWindowRatio;
    }

    public static LicenseType getLicense() {

        // A null license, including one left by setLicense(null), reads as REGULAR and is written
        // back.
        if (license == null) {
            license = LicenseType.REGULAR;
        }

        return license;
    }

    public static void setLicense(LicenseType license) {

        Settings.license = license;
    }

    public static String getEmail() {

        return email;
    }

    public static void setEmail(String email) {

        Settings.email = email;
    }

    public static Long getRecordsNumberThisMonth() {

        // Null reads as 0, so counting works before any value is set.
        return recordsNumberThisMonth != null ? recordsNumberThisMonth : 0L;
    }

    public static void setRecordsNumberThisMonth(Long recordsNumberThisMonth) {

        Settings.recordsNumberThisMonth = recordsNumberThisMonth;
    }

    public static void incRecordsNumberThisMonth() {

        // From an unset count this gives 1; this method never resets the count.
        Settings.recordsNumberThisMonth = getRecordsNumberThisMonth() + 1;
    }
}
