package in.ellaria.model;

import java.util.Locale;

/**
 * The app's configuration as the handshake (AsyncHandShake, or the older XML form through
 * ParseXMLString) delivers it: S3 keys and buckets, links, update flags and feature switches.
 * One instance for the whole app.
 */
public class HandShake {

    private static HandShake instance;

    /**
     * Null until the handshake names the user's country.
     */
    private String countryIso;

    private String s3AccessKey;
    private String s3SecretKey;
    private String s3PMAccessKey;
    private String s3PMSecretKey;
    private String bucket;
    private String bucketName;
    private String privateBucket;
    private String privateBucketName;
    private String deploy;
    private String flash;
    private String webPhoto;
    private int mustUpdate;
    private int shouldUpdate;
    private boolean showAnonymousSMS;
    private String anonymousPhotoUrl;
    private boolean showAskButton;

    private HandShake()
    {
    }

    public static synchronized HandShake getInstance()
    {
        if (instance == null)
        {
            instance = new HandShake();
        }
        return instance;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    /**
     * The country of the device's own locale, sent as "locale".
     */
    public String getDeviceIso() {
        return Locale.getDefault().getCountry();
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public void setS3AccessKey(String s3AccessKey) {
        this.s3AccessKey = s3AccessKey;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }

    public void setS3SecretKey(String s3SecretKey) {
        this.s3SecretKey = s3SecretKey;
    }

    public String getS3PMAccessKey() {
        return s3PMAccessKey;
    }

    public void setS3PMAccessKey(String s3PMAccessKey) {
        this.s3PMAccessKey = s3PMAccessKey;
    }

    public String getS3PMSecretKey() {
        return s3PMSecretKey;
    }

    public void setS3PMSecretKey(String s3PMSecretKey) {
        this.s3PMSecretKey = s3PMSecretKey;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getPrivateBucket() {
        return privateBucket;
    }

    public void setPrivateBucket(String privateBucket) {
        this.privateBucket = privateBucket;
    }

    public String getPrivateBucketName() {
        return privateBucketName;
    }

    public void setPrivateBucketName(String privateBucketName) {
        this.privateBucketName = privateBucketName;
    }

    public void setDeploy(String deploy) {
        this.deploy = deploy;
    }

    public void setFlash(String flash) {
        this.flash = flash;
    }

    public String getWebPhoto() {
        return webPhoto;
    }

    public void setWebPhoto(String webPhoto) {
        this.webPhoto = webPhoto;
    }

    public void setMustUpdate(int mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    /**
     * The server answers for the version the app sent: any value above 0 means this version must
     * be updated.
     */
    public boolean mustUpdateVersion() {
        return mustUpdate > 0;
    }

    public void setShouldUpdate(int shouldUpdate) {
        this.shouldUpdate = shouldUpdate;
    }

    /**
     * Above 0: a newer version is offered, and the user may postpone it.
     */
    public boolean shouldUpdateVersion() {
        return shouldUpdate > 0;
    }

    public boolean showAnonymousSMS() {
        return showAnonymousSMS;
    }

    public void setShowAnonymousSMS(boolean showAnonymousSMS) {
        this.showAnonymousSMS = showAnonymousSMS;
    }

    public String getAnonymousPhotoUrl() {
        return anonymousPhotoUrl;
    }

    public void setAnonymousPhotoUrl(String anonymousPhotoUrl) {
        this.anonymousPhotoUrl = anonymousPhotoUrl;
    }

    public boolean showAskButton() {
        return showAskButton;
    }

    public void setShowAskButton(boolean showAskButton) {
        this.showAskButton = showAskButton;
    }
}
