/*
 * Carries one panorama's data as private String and int fields, read and written through getters
 * and setters that check nothing and derive nothing. Ten constructors fill different subsets of
 * these fields. Those taking both panoid and localpanoid put them in PanoID and LocalPanoID. The
 * others that take panoid store it in LocalPanoID and leave PanoID null. The class implements
 * Serializable, so default Java serialization writes every field of an instance.
 */
package com.weltaria.photo4nex.entity;

import java.io.Serializable;

public class PanoNet implements Serializable {
    /**
     * Holds a String id; only constructors that also take localpanoid fill it, so it stays null
     * after the shorter ones until setPanoID runs.
     */
    private String PanoID;
    private String PanoSN;
    /**
     * Set by every constructor except the no-argument one: from localpanoid where that parameter
     * exists, from panoid otherwise.
     */
    private String LocalPanoID;
    private int AccountID;
    private String AuthorName;
    private String PhotoURl;
    private String PanoName;
    private String PanoDetail;
    private String Address;
    /**
     * GisX and GisY are strings, so numeric use needs parsing by the caller; no constructor sets
     * them.
     */
    private String GisX;
    private String GisY;
    private String PanoUrl;
    private String PanoPath;
    private String PanoPathSmall;
    private String Thumbnail;
    private String FlashLink;
    private String Html5Link;
    private String PanoType;
    private String VideoType;
    private String VideoFilePathH;
    private String VideoFilePathL;
    private String VideoLength;
    private String ShootTime;
    private String CreateTime;
    private String ModifyTime;
    /**
     * Counts and Is flags are ints that start at 0; nothing here limits them to 0 and 1 or keeps
     * them non-negative.
     */
    private int CommentCount;
    private int CollectCount;
    private int ShareCount;
    private int VisitCount;
    private int RecommendCount;
    private int IsVideo;
    private int IsPublic;
    private int IsDisplayLocation;
    private int IsCollected;
    private int IsRecommend;
    /**
     * Set by every constructor whose last parameter is an int; the three-string, four-string and
     * no-argument constructors leave it 0.
     */
    private int Uploaded;
    private String FromWhere;
    private int Type;
    private String SharePwd;
    private String Guid;
    private int Single;

    /**
     * Only this constructor and the one that begins with panoid and ends with ispublic set
     * IsPublic; every other one leaves it 0. Only the first three constructors set ShootTime.
     * Fields a constructor does not assign stay null for strings and 0 for ints until a setter
     * runs.
     */
    public PanoNet(String name, String time, String thumbnail, String panopath, String guid, String panoid, String localpanoid, int uploaded, int ispublic) {
        // Copies each argument straight into its field with no checks, so null strings are kept
        // exactly as given.
        PanoName = name;
        ShootTime = time;
        Thumbnail = thumbnail;
        PanoPath = panopath;
        Guid = guid;
        PanoID = panoid;
        LocalPanoID = localpanoid;
        Uploaded = uploaded;
        IsPublic = ispublic;
    }

    public PanoNet(String name, String time, String thumbnail, String panopath, String guid, String panoid, String localpanoid, int uploaded) {
        PanoName = name;
        ShootTime = time;
        Thumbnail = thumbnail;
        PanoPath = panopath;
        Guid = guid;
        PanoID = panoid;
        LocalPanoID = localpanoid;
        Uploaded = uploaded;
    }

    /**
     * Here panoid lands in LocalPanoID and PanoID stays null, unlike the eight- and nine-argument
     * forms, where panoid goes to PanoID.
     */
    public PanoNet(String name, String time, String thumbnail, String panopath, String guid, String panoid, int uploaded) {
        PanoName = name;
        ShootTime = time;
        Thumbnail = thumbnail;
        PanoPath = panopath;
        Guid = guid;
        LocalPanoID = panoid;
        Uploaded = uploaded;
    }

    /**
     * The argument order differs from the constructors above: ids come first and the name fifth.
     * Overloads of the same length differ only in how many int parameters follow the strings. This
     * one and the one that ends with guid, panoid and uploaded both take seven, so swapping two
     * String arguments still compiles.
     */
    public PanoNet(String panoid, String localpanoid, String thumbnail, String panopath, String name, int uploaded, int ispublic) {
        PanoName = name;
        Thumbnail = thumbnail;
        PanoPath = panopath;
        PanoID = panoid;
        LocalPanoID = localpanoid;
        Uploaded = uploaded;
        IsPublic = ispublic;
    }

    /**
     * Same as the seven-argument form above it minus ispublic, so IsPublic stays 0.
     */
    public PanoNet(String panoid, String localpanoid, String thumbnail, String panopath, String name, int uploaded) {
        PanoName = name;
        Thumbnail = thumbnail;
        PanoPath = panopath;
        PanoID = panoid;
        LocalPanoID = localpanoid;
        Uploaded = uploaded;
    }

    /**
     * With no localpanoid parameter, panoid is stored as the local id; e.g. new PanoNet("7", t, p,
     * "n", 1) gives LocalPanoID "7", PanoID null and Uploaded 1.
     */
    public PanoNet(String panoid, String thumbnail, String panopath, String name, int uploaded) {
        PanoName = name;
        Thumbnail = thumbnail;
        PanoPath = panopath;
        LocalPanoID = panoid;
        Uploaded = uploaded;
    }

    /**
     * Takes three strings and an int, so a call with four strings resolves to the constructor that
     * also takes a small path.
     */
    public PanoNet(String panoid, String panopath, String name, int uploaded) {
        PanoName = name;
        PanoPath = panopath;
        LocalPanoID = panoid;
        Uploaded = uploaded;
    }

    /**
     * Leaves PanoPath null and both Uploaded and IsPublic at 0.
     */
    public PanoNet(String panoid, String thumbnail, String name) {
        PanoName = name;
        Thumbnail = thumbnail;
        LocalPanoID = panoid;
    }

    /**
     * The only constructor that sets PanoPathSmall; thumbnail comes second and the small path
     * third, and swapping the two still compiles.
     */
    public PanoNet(String panoid, String thumbnail, String pathsmall, String name) {
        PanoName = name;
        Thumbnail = thumbnail;
        PanoPathSmall = pathsmall;
        LocalPanoID = panoid;
    }

    /**
     * Leaves every string null and every int 0; all fields must then be filled through setters.
     */
    public PanoNet() {

    }

    public String getPanoID() {
        return PanoID;
    }

    /**
     * For objects built by constructors that put panoid into LocalPanoID, this setter is the only
     * way to give PanoID a value.
     */
    public void setPanoID(String panoID) {
        PanoID = panoID;
    }

    public String getPanoSN() {
        return PanoSN;
    }

    /**
     * No constructor sets PanoSN; it is null until this runs.
     */
    public void setPanoSN(String panoSN) {
        PanoSN = panoSN;
    }

    public String getLocalPanoID() {
        return LocalPanoID;
    }

    public void setLocalPanoID(String localPanoID) {
        LocalPanoID = localPanoID;
    }

    public int getAccountID() {
        return AccountID;
    }

    public void setAccountID(int accountID) {
        AccountID = accountID;
    }

    public String getAuthorName() {
        return AuthorName;
    }

    public void setAuthorName(String authorName) {
        AuthorName = authorName;
    }

    public String getPhotoURl() {
        return PhotoURl;
    }

    public void setPhotoURl(String photoURl) {
        PhotoURl = photoURl;
    }

    public String getPanoName() {
        return PanoName;
    }

    public void setPanoName(String panoName) {
        PanoName = panoName;
    }

    public String getPanoDetail() {
        return PanoDetail;
    }

    public void setPanoDetail(String panoDetail) {
        PanoDetail = panoDetail;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getGisX() {
        return GisX;
    }

    public void setGisX(String gisX) {
        GisX = gisX;
    }

    public String getGisY() {
        return GisY;
    }

    public void setGisY(String gisY) {
        GisY = gisY;
    }

    public String getPanoUrl() {
        return PanoUrl;
    }

    public void setPanoUrl(String panoUrl) {
        PanoUrl = panoUrl;
    }

    public String getPanoPath() {
        return PanoPath;
    }

    public void setPanoPath(String panoPath) {
        PanoPath = panoPath;
    }

    public String getPanoPathSmall() {
        return PanoPathSmall;
    }

    /**
     * Apart from the four-string constructor, this is the only place PanoPathSmall gets a value.
     */
    public void setPanoPathSmall(String panoPathSmall) {
        PanoPathSmall = panoPathSmall;
    }

    public String getThumbnail() {
        return Thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        Thumbnail = thumbnail;
    }

    public String getFlashLink() {
        return FlashLink;
    }

    public void setFlashLink(String flashLink) {
        FlashLink = flashLink;
    }

    public String getHtml5Link() {
        return Html5Link;
    }

    public void setHtml5Link(String html5Link) {
        Html5Link = html5Link;
    }

    public String getPanoType() {
        return PanoType;
    }

    public void setPanoType(String panoType) {
        PanoType = panoType;
    }

    public String getVideoType() {
        return VideoType;
    }

    public void setVideoType(String videoType) {
        VideoType = videoType;
    }

    public String getVideoFilePathH() {
        return VideoFilePathH;
    }

    public void setVideoFilePathH(String videoFilePathH) {
        VideoFilePathH = videoFilePathH;
    }

    public String getVideoFilePathL() {
        return VideoFilePathL;
    }

    public void setVideoFilePathL(String videoFilePathL) {
        VideoFilePathL = videoFilePathL;
    }

    public String getVideoLength() {
        return VideoLength;
    }

    public void setVideoLength(String videoLength) {
        VideoLength = videoLength;
    }

    public String getShootTime() {
        return ShootTime;
    }

    /**
     * Only the three constructors that take a time argument fill ShootTime; objects built any
     * other way need this call.
     */
    public void setShootTime(String shootTime) {
        ShootTime = shootTime;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public String getModifyTime() {
        return ModifyTime;
    }

    public void setModifyTime(String modifyTime) {
        ModifyTime = modifyTime;
    }

    public int getCommentCount() {
        return CommentCount;
    }

    public void setCommentCount(int commentCount) {
        CommentCount = commentCount;
    }

    public int getCollectCount() {
        return CollectCount;
    }

    public void setCollectCount(int collectCount) {
        CollectCount = collectCount;
    }

    public int getShareCount() {
        return ShareCount;
    }

    public void setShareCount(int shareCount) {
        ShareCount = shareCount;
    }

    public int getVisitCount() {
        return VisitCount;
    }

    public void setVisitCount(int visitCount) {
        VisitCount = visitCount;
    }

    public int getRecommendCount() {
        return RecommendCount;
    }

    public void setRecommendCount(int recommendCount) {
        RecommendCount = recommendCount;
    }

    public int getIsVideo() {
        return IsVideo;
    }

    public void setIsVideo(int isVideo) {
        IsVideo = isVideo;
    }

    public int getIsPublic() {
        return IsPublic;
    }

    public void setIsPublic(int isPublic) {
        IsPublic = isPublic;
    }

    public int getIsDisplayLocation() {
        return IsDisplayLocation;
    }

    public void setIsDisplayLocation(int isDisplayLocation) {
        IsDisplayLocation = isDisplayLocation;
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

    public int getUploaded() {
        return Uploaded;
    }

    public void setUploaded(int uploaded) {
        Uploaded = uploaded;
    }

    public String getFromWhere() {
        return FromWhere;
    }

    public void setFromWhere(String fromWhere) {
        FromWhere = fromWhere;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public String getGuid() {
        return Guid;
    }

    /**
     * Guid is set only by the first three constructors; objects built any other way need this
     * setter.
     */
    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getSharePwd() {
        return SharePwd;
    }

    public void setSharePwd(String sharePwd) {
        SharePwd = sharePwd;
    }

    public int getSingle() {
        return Single;
    }

    /**
     * No constructor sets Single, so it reads 0 until this runs.
     */
    public void setSingle(int single) {
        Single = single;
    }

}
