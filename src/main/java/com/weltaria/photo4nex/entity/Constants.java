/*
 * Groups string values as static final fields of a final class, so users read them through the
 * class name without creating an instance.
 */
package com.weltaria.photo4nex.entity;

public final class Constants {
    public static final String SP = "com.weltaria.photo4nex";
    public static final String FILE_PROJECT = "Photo4nex";

    public static final String SERVER = "http://api.service.example";

    /**
     * Unlike SERVER, this value already includes a handler path, so it is a complete endpoint
     * rather than a base to append to.
     */
    public static final String PanoSERVER = "http://cloud.stitching.example/stitch/pano.ashx";

    public static final String UserHead = "UserHead";
    public static final String UserName = "UserName";
    public static final String HousingHead = "HousingHead";
    public static final String HousingName = "HousingName";
    public static final String Topic = "Topic";
    public static final String RefContent = "RefContent";
    /**
     * The constant's name and its value differ, so a search for the key text finds MessageImage,
     * not RefImage.
     */
    public static final String RefImage = "MessageImage";
    public static final String Content = "Content";
    public static final String Status = "Status";
    public static final String Time = "Time";

    public static final String Description = "Description";

    public static final String APP_VERSION = "1.0.0";

}
