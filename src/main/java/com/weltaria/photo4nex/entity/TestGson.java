/*
 * Holds account, device and panorama attributes as package-private fields with getter and setter
 * pairs that return and store values unchanged. The one exception is CameraLensList, whose getter
 * does not return the list but walks it and reduces it to the string "1" or "0" using each
 * CodeLens's LensType. Because of that, the list handed to setCameraLensList cannot be read back
 * through any accessor. The fields are package-private, so code in this package can change them
 * without going through the setters. Nothing ties related fields together, such as LensCode and
 * HasLensCode, or IsFishEyeImages and FishEyeImages.
 */
package com.weltaria.photo4nex.entity;

import java.util.List;

public class TestGson {
    int AccountID;
    String NickName;
    String Photo;
    String City;
    String Gender;
    String DeviceName;
    String Version;
    String Address;
    String Country;
    String UserKey;
    String State;
    String LensCode;
    String ZipCode;
    String Mobile;
    String ContactEmail;
    String RootData;

    String PhotoUrl;
    String PanoDetailUrl;
    String Intro;

    /**
     * An int here, whereas PanoNet holds PanoID as a String, so moving an id between the two
     * classes needs a conversion.
     */
    int PanoID;
    int PanoCount;
    int FollowerCount;
    int NewFollowerCount;
    int NewCommentCount;
    int FollowingCount;
    int PanoLogoType;
    int TourCount;
    int ViewCount;

    String CreateTime;
    String PanoName;
    String ThumbnailUrl;
    String PanoUrl;
    String PanoSmallUrl;
    String PanoModel;
    int NumComments;
    int NumVisit;
    String PanoVideoUrl;
    String PanoDetail;
    String PanoLogoUrl;
    String PanoDisplayName;

    /**
     * NumCommentsNew, NumComments and NewCommentCount are separate fields with separate accessors;
     * setting one leaves the others unchanged.
     */
    int NumCommentsNew;
    String FromWhere;
    int NumRecomment;
    int NumFollowerNew;

    /**
     * Doubles default to 0.0, so an unset location reads as 0.0, 0.0 rather than as missing.
     */
    double Lng;
    double Lat;
    /**
     * These false initializers equal the boolean default, so an unset flag reads false either way.
     */
    boolean Hotmini = false;
    boolean Lm360=false;

    public boolean isHotmini() {
        return Hotmini;
    }

    public void setHotmini(boolean hotmini) {
        Hotmini = hotmini;
    }

    public boolean isLm360() {
        return Lm360;
    }

    public void setLm360(boolean lm360) {
        Lm360 = lm360;
    }

    /**
     * Int flags default to 0; their setters accept any int without a range check.
     */
    int IsCollected;
    int IsRecommend;
    String TimeAway;
    int PlayTime;
    int PlayTimeScale;
    int IsVideo;
    /**
     * A boxed Boolean, so it is null until set, and unboxing the result of getHasLensCode into a
     * boolean throws NullPointerException when it is unset.
     */
    Boolean HasLensCode;
    int IsLocalOrNet;
    int IsNoThumb;
    String Email;
    int ForwardCount;

    /**
     * Set only by setCameraLensList, which keeps the caller's reference, so later changes to that
     * list change what getCameraLensList reports.
     */
    List<CodeLens> CameraLensList;

    String PushToken;

    int DevicePitch;
    int Orientation;

    String IosVersion;
    int IsFishEyeImages;
    boolean Panosize;

    /**
     * An int here, whereas CodeLens.LensType is a String compared with "1"; the two are not
     * linked, and setLensType has no effect on getCameraLensList.
     */
    int LensType;

    /* Returns "1" if any lens in the list has LensType "1", otherwise "0". */
    public String getCameraLensList() {
        // A null list yields "0", and an empty list skips the loop and also yields "0".
        if (CameraLensList != null ) {
            for (int i=0;i<CameraLensList.size();i++) {
                // The first match returns at once; e.g. types "0","1","1" check index 0, then
                // return "1" at index 1. A lens whose LensType is null makes equals throw
                // NullPointerException here, before any later lens is checked.
                if ((CameraLensList.get(i).getLensType().equals("1"))) {
                    return "1";
                } 
            }
        }
        return "0";
    }

    /**
     * The only way to change what getCameraLensList reports.
     */
    public void setCameraLensList(List<CodeLens> cameraLensList) {
        CameraLensList = cameraLensList;
    }

    public int getPanoID() {
        return PanoID;
    }

    public void setPanoID(int panoID) {
        PanoID = panoID;
    }

    public int getPanoCount() {
        return PanoCount;
    }

    public void setPanoCount(int panoCount) {
        PanoCount = panoCount;
    }

    public int getFollowerCount() {
        return FollowerCount;
    }

    public void setFollowerCount(int followerCount) {
        FollowerCount = followerCount;
    }

    public String getRootData() {
        return RootData;
    }

    public void setRootData(String rootData) {
        RootData = rootData;
    }

    public int getAccountID() {
        return AccountID;
    }

    public void setAccountID(int accountID) {
        AccountID = accountID;
    }

    public int getNewCommentCount() {
        return NewCommentCount;
    }

    public void setNewCommentCount(int newCommentCount) {
        NewCommentCount = newCommentCount;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public void setZipCode(String zipCode) {
        ZipCode = zipCode;
    }

    public int getNewFollowerCount() {
        return NewFollowerCount;
    }

    public void setNewFollowerCount(int newFollowerCount) {
        NewFollowerCount = newFollowerCount;
    }

    public int getFollowingCount() {
        return FollowingCount;
    }

    public void setFollowingCount(int followingCount) {
        FollowingCount = followingCount;
    }

    public String getLensCode() {
        return LensCode;
    }

    public void setLensCode(String lensCode) {
        LensCode = lensCode;
    }

    public String getIntro() {
        return Intro;
    }

    public void setIntro(String intro) {
        Intro = intro;
    }

    public String getPhotoUrl() {
        return PhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        PhotoUrl = photoUrl;
    }

    public String getPanoName() {
        return PanoName;
    }

    public void setPanoName(String panoName) {
        PanoName = panoName;
    }

    public String getPanoDisplayName() {
        return PanoDisplayName;
    }

    public void setPanoDisplayName(String panoDisplayName) {
        PanoDisplayName = panoDisplayName;
    }

    public String getPanoDetail() {
        return PanoDetail;
    }

    public void setPanoDetail(String panoDetail) {
        PanoDetail = panoDetail;
    }

    public String getThumbnailUrl() {
        return ThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        ThumbnailUrl = thumbnailUrl;
    }

    public String getPanoSmallUrl() {
        return PanoSmallUrl;
    }

    public void setPanoSmallUrl(String panoSmallUrl) {
        PanoSmallUrl = panoSmallUrl;
    }

    public String getPanoModel() {
        return PanoModel;
    }

    public void setPanoModel(String panoModel) {
        PanoModel = panoModel;
    }

    public String getPanoUrl() {
        return PanoUrl;
    }

    public void setPanoUrl(String panoUrl) {
        PanoUrl = panoUrl;
    }

    public String getPanoVideoUrl() {
        return PanoVideoUrl;
    }

    public void setPanoVideoUrl(String panoVideoUrl) {
        PanoVideoUrl = panoVideoUrl;
    }

    public String getPanoDetailUrl() {
        return PanoDetailUrl;
    }

    public void setPanoDetailUrl(String panoDetailUrl) {
        PanoDetailUrl = panoDetailUrl;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getContactEmail() {
        return ContactEmail;
    }

    public void setContactEmail(String contactEmail) {
        ContactEmail = contactEmail;
    }

    public String getCountry() {
        return Country;
    }

    public void setCountry(String country) {
        Country = country;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        Photo = photo;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }

    public String getPushToken() {
        return PushToken;
    }

    public void setPushToken(String pushToken) {
        PushToken = pushToken;
    }

    public String getUserKey() {
        return UserKey;
    }

    public void setUserKey(String userKey) {
        UserKey = userKey;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public Boolean getHasLensCode() {
        return HasLensCode;
    }

    public void setHasLensCode(Boolean hasLensCode) {
        HasLensCode = hasLensCode;
    }

    public int getNumComments() {
        return NumComments;
    }

    public void setNumComments(int numComments) {
        NumComments = numComments;
    }

    public int getNumCommentsNew() {
        return NumCommentsNew;
    }

    public void setNumCommentsNew(int numCommentsNew) {
        NumCommentsNew = numCommentsNew;
    }

    public int getNumRecomment() {
        return NumRecomment;
    }

    public void setNumRecomment(int numRecomment) {
        NumRecomment = numRecomment;
    }

    public int getNumFollowerNew() {
        return NumFollowerNew;
    }

    public void setNumFollowerNew(int numFollowerNew) {
        NumFollowerNew = numFollowerNew;
    }

    public String getFromWhere() {
        return FromWhere;
    }

    public void setFromWhere(String fromWhere) {
        FromWhere = fromWhere;
    }

    public int getForwardCount() {
        return ForwardCount;
    }

    public void setForwardCount(int forwardCount) {
        ForwardCount = forwardCount;
    }

    public int getIsCollected() {
        return IsCollected;
    }

    public void setIsCollected(int isCollected) {
        IsCollected = isCollected;
    }

    public int getIsRecommend() {
        return IsRecommend;
    }

    public void setIsRecommend(int isRecommend) {
        IsRecommend = isRecommend;
    }

    public String getTimeAway() {
        return TimeAway;
    }

    public void setTimeAway(String timeAway) {
        TimeAway = timeAway;
    }

    public int getPlayTime() {
        return PlayTime;
    }

    public void setPlayTime(int playTime) {
        PlayTime = playTime;
    }

    public int getPlayTimeScale() {
        return PlayTimeScale;
    }

    public void setPlayTimeScale(int playTimeScale) {
        PlayTimeScale = playTimeScale;
    }

    public int getIsVideo() {
        return IsVideo;
    }

    public void setIsVideo(int isVideo) {
        IsVideo = isVideo;
    }

    public int getNumVisit() {
        return NumVisit;
    }

    public void setNumVisit(int numVisit) {
        NumVisit = numVisit;
    }

    public int getIsLocalOrNet() {
        return IsLocalOrNet;
    }

    public void setIsLocalOrNet(int isLocalOrNet) {
        IsLocalOrNet = isLocalOrNet;
    }

    public int getIsNoThumb() {
        return IsNoThumb;
    }

    public void setIsNoThumb(int isNoThumb) {
        IsNoThumb = isNoThumb;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public int getOrientation() {
        return Orientation;
    }

    public void setOrientation(int orientation) {
        Orientation = orientation;
    }

    /**
     * DevicePitch and Orientation are stored as given; no range is enforced on either.
     */
    public int getDevicePitch() {
        return DevicePitch;
    }

    public void setDevicePitch(int devicePitch) {
        DevicePitch = devicePitch;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    /**
     * Reads a field declared further down; Java allows this because a field's position in the
     * class body matters only for initializer order.
     */
    public int getDeviceAvalidMem() {
        return DeviceAvalidMem;
    }

    public void setDeviceAvalidMem(int deviceAvalidMem) {
        DeviceAvalidMem = deviceAvalidMem;
    }

    public String getIosVersion() {
        return IosVersion;
    }

    public void setIosVersion(String iosVersion) {
        IosVersion = iosVersion;
    }


    /**
     * Declared after its accessors; with no initializer, its position has no effect.
     */
    int DeviceAvalidMem;


    public int getIsFishEyeImages() {
        return IsFishEyeImages;
    }

    public void setIsFishEyeImages(int isFishEyeImages) {
        IsFishEyeImages = isFishEyeImages;
    }

    /**
     * Returns the stored array itself, so writes into the result change this object's data; null
     * until setFishEyeImages runs.
     */
    public int[] getFishEyeImages() {
        return FishEyeImages;
    }

    /**
     * Keeps the caller's array reference rather than a copy, and does not update IsFishEyeImages.
     */
    public void setFishEyeImages(int[] fishEyeImages) {
        FishEyeImages = fishEyeImages;
    }



    int[] FishEyeImages;

    public int getLensType() {
        return LensType;
    }

    public void setLensType(int lensType) {
        LensType = lensType;
    }

    /**
     * Alongside isHotmini and isLm360, one of three is-style getters, all for primitive boolean
     * fields; the boxed HasLensCode uses a get-style getter.
     */
    public boolean isPanosize() {
        return Panosize;
    }

    public void setPanosize(boolean panosize) {
        Panosize = panosize;
    }

    public int getTourCount() {
        return TourCount;
    }

    public void setTourCount(int tourCount) {
        TourCount = tourCount;
    }

    public int getViewCount() {
        return ViewCount;
    }

    public void setViewCount(int viewCount) {
        ViewCount = viewCount;
    }

    public String getPanoLogoUrl() {
        return PanoLogoUrl;
    }

    public void setPanoLogoUrl(String panoLogoUrl) {
        PanoLogoUrl = panoLogoUrl;
    }

    /**
     * PanoLogoType and PanoLogoUrl are independent; setting one leaves the other as it was.
     */
    public int getPanoLogoType() {
        return PanoLogoType;
    }

    public void setPanoLogoType(int panoLogoType) {
        PanoLogoType = panoLogoType;
    }

}
