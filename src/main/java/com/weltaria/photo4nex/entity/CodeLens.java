/*
 * Holds three strings for one lens behind plain getters and setters; TestGson keeps a list of
 * these and reads only LensType from each.
 */
package com.weltaria.photo4nex.entity;

public class CodeLens {
    String CameralensName;
    String CamLensSmallImageUrl;
    /**
     * TestGson.getCameraLensList calls equals on this value directly, so it must be non-null for
     * every lens in a list handed to TestGson.
     */
    String LensType;

    public String getCamLensSmallImageUrl() {
        return CamLensSmallImageUrl;
    }

    public void setCamLensSmallImageUrl(String camLensSmallImageUrl) {
        CamLensSmallImageUrl = camLensSmallImageUrl;
    }

    public String getCameralensName() {
        return CameralensName;
    }

    public void setCameralensName(String cameralensName) {
        CameralensName = cameralensName;
    }

    public String getLensType() {
        return LensType;
    }

    public void setLensType(String lensType) {
        LensType = lensType;
    }

}
