/*
 * Holds one tour's data as a serializable bean: identifiers, display text, house and agent
 * details, timestamps, link strings, and integer counters and flags. Every field has a plain
 * getter and setter that store and return the value as given. There is no validation, conversion
 * or cross-field check. Three constructors fill growing subsets of the fields, and everything they
 * skip stays at the Java default, 0 for ints and null for Strings. Because both the id field and
 * TourID exist, callers must set and read the one they mean.
 */
package com.weltaria.photo4nex.entity;

import java.io.Serializable;

/**
 * The class is Serializable with no declared serialVersionUID, so the runtime derives the stream
 * version from the class structure. Adding, removing or retyping a field changes it and affects
 * reading instances written before the change.
 */
public class TourView implements Serializable {
    /**
     * Kept separate from TourID. The two shorter constructors set only this one and leave TourID
     * at 0.
     */
    private int id;
    // No.
    private int TourID;
    /**
     * TourSN is a String while TourID is an int. No constructor sets TourSN, so it is null until
     * setTourSN is called.
     */
    private String TourSN;
    // Name
    private String TourName;
    // Describe
    private String TourDetail;
    // Guid: this is the faceId of Pano
    private String FacePanoID;
    // No.
    private String HouseID;
    // XXXX HOUSE
    private String HouseName;
    // XXXX TYPE
    private String HouseType;
    // Name
    private String AgentName;
    private String AgentPhone;
    // time
    private String CreateTime;
    // time
    private String ModifyTime;
    // Guid
    private String LocalTourID;
    // Img GUID
    private String TourFacePano;
    // Pano GUID list
    private String PanoList;
    // Html5 link
    private String Html5Link;
    // Flash link
    private String FlashLink;
    /**
     * Counters are plain ints with no range checks or increment helpers. Callers overwrite them
     * through the setters, and they read 0 until set.
     */
    private int CommentCount;
    private int CollectCount;
    private int RecommendCount;
    private int ShareCount;
    private int ViewCount;
    /**
     * Stored as raw int codes. This class gives the values no meaning and does not restrict them.
     */
    private int TourType;
    /**
     * PanoCount is not derived from PanoList, and nothing here keeps the two in step.
     */
    private int PanoCount;
    private int TourState;
    private int AccountID;
    private int AgentID;
    // Public Private
    private int IsPublic;
    /**
     * IsActive, like the other Is* fields, is an int rather than a boolean, so any int is accepted
     * and an unset value reads as 0.
     */
    private int IsActive;
    /**
     * Set only by the two longer constructors or by setUuid. The seven-argument constructor leaves
     * it null.
     */
    private String Uuid;
    
    private String HouseArea;
    
    /**
     * Held as plain text like every other String field here. This class applies no masking or
     * encoding.
     */
    private String SharePwd;
    
    /**
     * Uploaded, IsRecommend and IsCollected are also int flags that read as 0 until set. No
     * constructor touches them.
     */
    private int Uploaded;
    private int IsRecommend;
    private String FromWhere;
    private int IsCollected;

    public TourView() {

    }
    
    /**
     * Fills the seven listed fields and leaves the rest at their defaults, including TourID and
     * Uuid.
     */
    public TourView(int id, String TourName, String TourDetail,
            String HouseName, String HouseType, String AgentName,
            String AgentPhone) {

        this.id = id;
        this.TourName = TourName;
        this.TourDetail = TourDetail;
        this.HouseName = HouseName;
        this.HouseType = HouseType;
        this.AgentName = AgentName;
        this.AgentPhone = AgentPhone;
    }

    /**
     * Same as the seven-argument constructor, plus Uuid.
     */
    public TourView(int id, String TourName, String TourDetail,
            String HouseName, String HouseType, String AgentName,
            String AgentPhone, String Uuid) {

        this.id = id;
        this.TourName = TourName;
        this.TourDetail = TourDetail;
        this.HouseName = HouseName;
        this.HouseType = HouseType;
        this.AgentName = AgentName;
        this.AgentPhone = AgentPhone;
        this.Uuid = Uuid;
    }
    
    /**
     * The widest constructor adds TourFacePano, TourID and PanoCount. It is the only constructor
     * that sets TourID; otherwise only setTourID does.
     */
    public TourView(int id, String TourName, String TourDetail,
            String HouseName, String HouseType, String AgentName,
            String AgentPhone, String Uuid, String TourFacePano, int TourID,
            int PanoCount) {

        this.id = id;
        this.TourName = TourName;
        this.TourDetail = TourDetail;
        this.HouseName = HouseName;
        this.HouseType = HouseType;
        this.AgentName = AgentName;
        this.AgentPhone = AgentPhone;
        this.Uuid = Uuid;
        this.TourFacePano = TourFacePano;
        this.TourID = TourID;
        this.PanoCount = PanoCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTourID() {
        return TourID;
    }

    /**
     * The parameter differs from the field only in case, and Java names are case-sensitive, so the
     * bare assignment writes the field. Every setter below follows this pattern.
     */
    public void setTourID(int tourID) {
        TourID = tourID;
    }

    public String getTourSN() {
        return TourSN;
    }

    public void setTourSN(String tourSN) {
        TourSN = tourSN;
    }

    public String getTourName() {
        return TourName;
    }

    public void setTourName(String tourName) {
        TourName = tourName;
    }

    public String getTourDetail() {
        return TourDetail;
    }

    public void setTourDetail(String tourDetail) {
        TourDetail = tourDetail;
    }

    public String getFacePanoID() {
        return FacePanoID;
    }

    public void setFacePanoID(String facePanoID) {
        FacePanoID = facePanoID;
    }

    public String getHouseID() {
        return HouseID;
    }

    public void setHouseID(String houseID) {
        HouseID = houseID;
    }

    public String getHouseName() {
        return HouseName;
    }

    public void setHouseName(String houseName) {
        HouseName = houseName;
    }

    public String getHouseType() {
        return HouseType;
    }

    public void setHouseType(String houseType) {
        HouseType = houseType;
    }

    public String getAgentName() {
        return AgentName;
    }

    public void setAgentName(String agentName) {
        AgentName = agentName;
    }

    public String getAgentPhone() {
        return AgentPhone;
    }

    public void setAgentPhone(String agentPhone) {
        AgentPhone = agentPhone;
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

    public String getLocalTourID() {
        return LocalTourID;
    }

    public void setLocalTourID(String localTourID) {
        LocalTourID = localTourID;
    }

    public String getTourFacePano() {
        return TourFacePano;
    }

    public void setTourFacePano(String tourFacePano) {
        TourFacePano = tourFacePano;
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

    public int getViewCount() {
        return ViewCount;
    }

    public void setViewCount(int viewCount) {
        ViewCount = viewCount;
    }

    public int getRecommendCount() {
        return RecommendCount;
    }

    public void setRecommendCount(int recommendCount) {
        RecommendCount = recommendCount;
    }

    public int getTourType() {
        return TourType;
    }

    public void setTourType(int tourType) {
        TourType = tourType;
    }

    public int getPanoCount() {
        return PanoCount;
    }

    public void setPanoCount(int panoCount) {
        PanoCount = panoCount;
    }

    public int getTourState() {
        return TourState;
    }

    public void setTourState(int tourState) {
        TourState = tourState;
    }

    public int getAccountID() {
        return AccountID;
    }

    public void setAccountID(int accountID) {
        AccountID = accountID;
    }

    public int getAgentID() {
        return AgentID;
    }

    public void setAgentID(int agentID) {
        AgentID = agentID;
    }

    public int getIsPublic() {
        return IsPublic;
    }

    public void setIsPublic(int isPublic) {
        IsPublic = isPublic;
    }

    public int getIsActive() {
        return IsActive;
    }

    public void setIsActive(int isActive) {
        IsActive = isActive;
    }

    public String getUuid() {
        return Uuid;
    }

    public void setUuid(String uuid) {
        Uuid = uuid;
    }

    public String getFromWhere() {
        return FromWhere;
    }

    public void setFromWhere(String fromWhere) {
        FromWhere = fromWhere;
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

    public String getHouseArea() {
        return HouseArea;
    }

    public void setHouseArea(String houseArea) {
        HouseArea = houseArea;
    }

    public String getPanoList() {
        return PanoList;
    }

    public void setPanoList(String panoList) {
        PanoList = panoList;
    }

    /**
     * Same plain accessor pattern as the rest: it returns whatever was last set, or null.
     */
    public String getSharePwd()
    {
        return SharePwd;
    }

    public void setSharePwd(String sharePwd)
    {
        SharePwd = sharePwd;
    }

}
