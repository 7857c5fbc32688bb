/*
 * Holds a MIME type as its separate type and subtype parts.
 */
package com.welmelix.tvremote.playto;

public class MimeTypeInfo {

    /**
     * Both arguments replace the field defaults, which therefore never survive construction.
     */
    public MimeTypeInfo(String mimeType, String subType){
        MimeType = mimeType;
        SubType = subType;
    }

    private String MimeType = "application";
    public String GetMimeType(){
        return MimeType;
    }

    private String SubType = "octet-stream";
    public String GetSubType(){
        return SubType;
    }

    /**
     * For example, ("video", "mp4") gives "video/mp4".
     */
    public String toString(){
        return MimeType + "/" + SubType;
    }

}
