/*
 * Static helpers with no shared state: loading a device's icon as an Android Drawable, formatting
 * a byte count as a KB or MB label, taking the extension off a file name, and mapping an extension
 * to a MIME type pair. getExtension returns the kind of string ExtensionToMimeType takes, so the
 * two chain from a file name to a type. GetDeviceIcon reads resources through App.MainActivity, so
 * that must be set before it is called.
 */
package com.welmelix.tvremote.playto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welmelix.tvremote.App;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;

public class Utility {

    /**
     * Uses only the first listed icon. Embedded bytes are decoded directly; otherwise, for a
     * remote device, the icon URI is resolved and downloaded on the calling thread. Returns null
     * for a null device, a device with no icons, a local device with no icon data, or any
     * exception during the download.
     */
    public static Drawable GetDeviceIcon( Device device ) {
        Drawable DeviceIcon = null;
        if ( device != null ) {
            if (device.getIcons().length > 0) {
                Icon icon = device.getIcons()[0];
                byte[] data = icon.getData();
                Bitmap bitmap;
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    DeviceIcon = new BitmapDrawable(App.MainActivity.getResources(), bitmap);
                } else {
                    // data is not available locally.
                    if (device instanceof RemoteDevice ) {
                        try {
                            RemoteDevice remoteDevice = (RemoteDevice)device;
                            // normalizeURI turns the icon's possibly relative URI into an absolute
                            // URL based on the remote device's location.
                            URL IconURL = remoteDevice.normalizeURI(icon.getUri());

                            HttpURLConnection connection = (HttpURLConnection) IconURL.openConnection();
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            try {
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                byte[] chunk = new byte[4096];
                                int count;
                                // Copies in 4096-byte chunks into a growing buffer until read
                                // returns -1 at end of stream.
                                while ((count = input.read(chunk)) != -1) {
                                    buffer.write(chunk, 0, count);
                                }
                            } finally {
                                // Closes the stream and its socket, on errors too.
                                connection.disconnect();
                            }
                            byte[] data2 = buffer.toByteArray();

                            // decodeByteArray returns null when the bytes are not a supported
                            // image format.
                            bitmap = BitmapFactory.decodeByteArray(data2, 0, data2.length);
                            DeviceIcon = new BitmapDrawable(App.MainActivity.getResources(), bitmap);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        return DeviceIcon;
    }


    public static String getFileSizeFromLong(long fileSize){
        String FileSize;

        // fileSize / 1024 is integer division done before the float conversion, so KB is
        // truncated: 1536 bytes gives kb 1, which is not above 1, and prints "1KB". 5,000,000
        // bytes gives kb 4882 and mb about 4.77, printed "4.77MB". Exactly 1,048,576 bytes gives
        // mb 1.0, not above 1, so it prints "1024.00KB".
        float kb = fileSize / 1024;
        float mb = kb / 1024;
        if(mb > 1){
            // String.format uses the default locale, so the decimal separator can be a comma.
            FileSize = String.format("%.02fMB", mb);
        }else if(kb > 1){
            FileSize = String.format("%.02fKB", kb);
        }else if(fileSize == 0){
            FileSize = "0KB";
        }else{
            FileSize = "1KB";
        }
        return FileSize;
    }

    public static String getExtension(String fileName)
    {
        // Returns the text after the last dot, e.g. "clip.final.mp4" gives "mp4"; a null or empty
        // name, a name without a dot, and "name." (nothing after the dot) all give "".
        if (fileName != null && fileName.length() != 0){
            int i = fileName.lastIndexOf(".");
            if (i < 0)
                return "";
            else
                return fileName.substring(i + 1);
        }
        else
            return "";
    }

    public static MimeTypeInfo ExtensionToMimeType( String Extension ) {
        MimeTypeInfo MimeType;
        /* Audio and Video Extensions */
        if ( Extension.equalsIgnoreCase("mp3") ) {
            MimeType = new MimeTypeInfo("audio", "mpeg");
        } else if ( Extension.equalsIgnoreCase("wma") ) {
            MimeType = new MimeTypeInfo("audio", "x-ms-wma");
        } else if ( Extension.equalsIgnoreCase("wav") ) {
            MimeType = new MimeTypeInfo("audio", "wav");
        } else if ( Extension.equalsIgnoreCase("lpcm") ) {
            MimeType = new MimeTypeInfo("audio", "lpcm");
        } else if ( Extension.equalsIgnoreCase("mpg") ) {
            // "mpg" and "mpeg" are separate branches, so "mpg" gets subtype MP1S while "mpeg",
            // "m1v" and "m2v" get mpeg.
            MimeType = new MimeTypeInfo("video", "MP1S");
        } else if ( Extension.equalsIgnoreCase("mpeg2") ) {
            MimeType = new MimeTypeInfo("video", "mpeg2");
        } else if ( Extension.equalsIgnoreCase("mpeg") || Extension.equalsIgnoreCase("m1v") || Extension.equalsIgnoreCase("m2v") ) {
            MimeType = new MimeTypeInfo("video", "mpeg");
        } else if ( Extension.equalsIgnoreCase("mp4") ) {
            MimeType = new MimeTypeInfo("video", "mp4");
        } else if ( Extension.equalsIgnoreCase("wmv") ) {
            MimeType = new MimeTypeInfo("video", "x-ms-wmv");
        } else if ( Extension.equalsIgnoreCase("asf") ) {
            MimeType = new MimeTypeInfo("video", "x-ms-asf");
        } else if ( Extension.equalsIgnoreCase("avi") ) {
            MimeType = new MimeTypeInfo("video", "x-ms-avi");
        /* Image Extensions */
        } else if ( Extension.equalsIgnoreCase("jpeg") || Extension.equalsIgnoreCase("pjpeg")|| Extension.equalsIgnoreCase("jpg") ) {
            MimeType = new MimeTypeInfo("image", "jpeg");
        } else if ( Extension.equalsIgnoreCase("jpe") ) {
            MimeType = new MimeTypeInfo("image", "jpe");
        } else if ( Extension.equalsIgnoreCase("bmp") ) {
            MimeType = new MimeTypeInfo("image","bmp");
        } else if ( Extension.equalsIgnoreCase("tif") ) {
            MimeType = new MimeTypeInfo("image", "tif");
        } else if ( Extension.equalsIgnoreCase("gif") ) {
            MimeType = new MimeTypeInfo("image", "gif");
        } else if ( Extension.equalsIgnoreCase("txt") || Extension.equalsIgnoreCase("text") ) {
            MimeType = new MimeTypeInfo("text","plain");
        } else if ( Extension.equalsIgnoreCase("png") ) {
            MimeType = new MimeTypeInfo("image", "png");
        } else if ( Extension.equalsIgnoreCase("ps") ) {
            MimeType = new MimeTypeInfo("application","postscript");
        } else if ( Extension.equalsIgnoreCase("rtf") ) {
            MimeType = new MimeTypeInfo("text", "richtext");
        } else if ( Extension.equalsIgnoreCase("m3u") ) {
            MimeType = new MimeTypeInfo("audio", "x-mpegurl");
        } else if ( Extension.equalsIgnoreCase("vod") ) {
            MimeType = new MimeTypeInfo("video", "vod");
        } else if ( Extension.equalsIgnoreCase("3gp") ) {
            MimeType = new MimeTypeInfo("video", "3gp");
        } else if ( Extension.equalsIgnoreCase("amr") ) {
            MimeType = new MimeTypeInfo("audio","amr");
        } else {
            /* Fall back to the generic octet-stream type */
            MimeType = new MimeTypeInfo("application","octet-stream");
        }
        return MimeType;
    }



}
